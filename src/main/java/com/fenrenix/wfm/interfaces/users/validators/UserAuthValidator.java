/*
 * Validator checking whether a given auth token is valid for a username.
 */
package com.fenrenix.wfm.interfaces.users.validators;

public interface UserAuthValidator extends Validator {
    boolean isAuthTokenValid(String username, String token);
}
