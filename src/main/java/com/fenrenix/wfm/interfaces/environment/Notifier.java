/*
 * Asks the user to approve a client connection or storage access.
 */
package com.fenrenix.wfm.interfaces.environment;

public interface Notifier {

    public void askForConnectionApproval(String clientIp);
    public void askForReadPermission(String referrer);
    public void askForWritePermission(String referrer);
}
