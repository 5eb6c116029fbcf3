/*
 * Response body carrying a single username value to send to the client.
 */
package com.fenrenix.wfm.response.security_layer;

public class UsernameResponse {

    private String username;

    public UsernameResponse(String username) {
        this.username = username;
    }
}
