/*
 * Empty base type shared by the server and manual-access configurators.
 */
package com.fenrenix.app.androidservice.interfaces.gui.configurators;

public interface Configurator
{
}
