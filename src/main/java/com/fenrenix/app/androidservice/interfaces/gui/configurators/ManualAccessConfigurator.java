/*
 * Configurator that switches manual approval on or off through a single boolean.
 */
package com.fenrenix.app.androidservice.interfaces.gui.configurators;

public interface ManualAccessConfigurator extends Configurator
{
    void setManualApproval(boolean manuallyApprove);
}
