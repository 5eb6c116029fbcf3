package com.fenrenix.wfm.interfaces.environment;

/**
 * Used to transfer server configuration.
 */
public interface ServerConfigProvider {
    /**
     * Port the server listens on.
     */
    public int getPort();
    /**
     * Whether access requires a password.
     */
    public boolean isSecuredByPass();
}
