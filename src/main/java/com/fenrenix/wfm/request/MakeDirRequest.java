/*
 * Mkdir request body; with no setter, dirName is filled by Gson from JSON.
 */
package com.fenrenix.wfm.request;

public class MakeDirRequest {

    private String dirName;

    public MakeDirRequest() {

    }

    public String getDirName() {
        return dirName;
    }
}
