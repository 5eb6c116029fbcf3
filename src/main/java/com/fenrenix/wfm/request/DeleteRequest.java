/*
 * Carries a directory path and the names to delete in it; the fields have no setters.
 */
package com.fenrenix.wfm.request;

import java.util.ArrayList;

public class DeleteRequest {

    private String srcPath;
    private ArrayList<String> fileNames;

    public DeleteRequest() {

    }

    public String getSrcPath() {
        return srcPath;
    }

    public ArrayList<String> getFileNames() {
        return fileNames;
    }
}
