/*
 * Carries a copy's source path, destination path and file names; the fields have no setters and
 * start as null.
 */
package com.fenrenix.wfm.request;

import java.util.ArrayList;

public class CopyRequest {

    private String srcPath;
    private String destPath;
    private ArrayList<String> files;

    public CopyRequest() {

    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public ArrayList<String> getFiles() {
        return files;
    }
}
