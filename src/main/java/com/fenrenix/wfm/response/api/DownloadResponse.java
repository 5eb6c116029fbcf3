/*
 * Response body carrying the URL a client should fetch to download something.
 */
package com.fenrenix.wfm.response.api;

public class DownloadResponse {

    private String url;

    public DownloadResponse(String url) {
        this.url = url;
    }
}
