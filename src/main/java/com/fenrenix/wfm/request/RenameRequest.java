/*
 * Carries a path, a file name in it, and a new name; the fields have no setters.
 */
package com.fenrenix.wfm.request;

public class RenameRequest {

    private String path;
    private String fileName;
    private String name;

    public RenameRequest() {

    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return name;
    }
}
