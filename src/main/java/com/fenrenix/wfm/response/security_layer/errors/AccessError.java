/*
 * Error body with a message and an optional description; the one-argument constructor leaves
 * description null.
 */
package com.fenrenix.wfm.response.security_layer.errors;

public class AccessError {

    private String error;
    private String description;

    public AccessError(String message) {
        this.error = message;
        this.description = null;
    }

    public AccessError(String error, String description) {
        this.error = error;
        this.description = description;
    }
}
