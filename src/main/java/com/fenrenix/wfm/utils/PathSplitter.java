package com.fenrenix.wfm.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splits paths into their constituent Strings,
 * handling both Linux and Windows separators.
 * */
public class PathSplitter {

    /**
     * Splits a file path
     * @return Returns a list of path steps in path-order, starting with the root
     * */
    public ArrayList<String> split(File file){

        // Depending on path of file, split file differently

        final String absolutePath = file.getAbsolutePath();

        // Unix form needs a leading slash, no colon as the second character and no backslash as
        // the third. Everything else is split on backslashes.
        if (absolutePath.startsWith("/")
                && (absolutePath.length() < 2 || absolutePath.charAt(1) != ':')
                && (absolutePath.length() < 3 || absolutePath.charAt(2) != '\\')){
            return splitLinuxPath(absolutePath);
        }
        else{
            return splitWindowsPath(absolutePath);
        }
    }

    /**
     * Split file that has Windows separators
     * */
    private ArrayList<String> splitWindowsPath(String pathAbsolute){

        // The regex matches a single backslash: "C:\Users\a.txt" gives [C:, Users, a.txt].
        String[] path = pathAbsolute.split("\\\\");
        return new ArrayList<>(Arrays.asList(path));
    }

    /**
     * Split file that has Linux separators
     * */
    private ArrayList<String> splitLinuxPath(String pathAbsolute){

        // "/home/u/a.txt" gives ["", home, u, a.txt], so the root appears as an empty first
        // element.
        String[] path = pathAbsolute.split("/");
        return new ArrayList<>(Arrays.asList(path));
    }

}
