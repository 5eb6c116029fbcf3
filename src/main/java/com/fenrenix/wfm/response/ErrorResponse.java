/*
 * Error payload pairing a short error title with the reason behind it.
 */
package com.fenrenix.wfm.response;

public class ErrorResponse {

    private String error;
    private String reason;

    public ErrorResponse(String error, String reason) {
        this.error = error;
        this.reason = reason;
    }
}
