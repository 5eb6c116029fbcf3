package com.fenrenix.app.androidservice.interfaces.users;

/**
 * This interface is used to encode some param ( IP address in this case ) together with the server password.<br>
 *     The result is compared with the token the browser sends in the Authorization header,
 *     so the encoding should be the same as the one used for the Authorization header in the HTTP specifications.
 */
public interface AuthEncoder {
    /**Return encoded string using some <b>reproduceable</b> encoding algorithm
     * @see com.fenrenix.app.androidservice.settings.UserAuthManager#isAuthTokenValid(String, String)
     */
    String encode(String requestIP);
}
