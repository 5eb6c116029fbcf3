/*
 * Carries a source path, the file names to download, and whether they are to be zipped; no
 * setters.
 */
package com.fenrenix.wfm.request;

import java.util.ArrayList;

public class DownloadRequest {

    private String srcPath;
    private ArrayList<String> files;
    private boolean zip;

    public DownloadRequest() {

    }

    public String getSrcPath() {
        return srcPath;
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    public boolean isZip() {
        return zip;
    }
}
