/*
 * Response body carrying a default path to send back to the client.
 */
package com.fenrenix.wfm.response.security_layer;

public class AccessStatusResponse {

    private String defaultPath;

    public AccessStatusResponse(String defaultPath) {
        this.defaultPath = defaultPath;
    }
}
