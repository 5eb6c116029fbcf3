/*
 * Configurator that lets callers replace the server password with a new one.
 */
package com.fenrenix.app.androidservice.interfaces.gui.configurators;

public interface ServerConfigurator extends Configurator
{
    void changePassword(String newPassword);
}
