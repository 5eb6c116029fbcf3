/*
 * Validator answering, per username, whether access is allowed or explicitly prohibited.
 */
package com.fenrenix.wfm.interfaces.users.validators;

public interface UserAccessValidator extends Validator {
    boolean isAccessAllowed(String username);
    boolean isAccessProhibited(String username);
}
