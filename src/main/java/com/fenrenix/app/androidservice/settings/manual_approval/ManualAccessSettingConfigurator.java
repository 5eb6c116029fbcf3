/*
 * Implements ManualAccessConfigurator by writing the flag straight into a ManualAccessConfig,
 * giving outside code a route to its package-private setter.
 */
package com.fenrenix.app.androidservice.settings.manual_approval;

import com.fenrenix.app.androidservice.interfaces.gui.configurators.ManualAccessConfigurator;

public class ManualAccessSettingConfigurator implements ManualAccessConfigurator {

	private ManualAccessConfig config;
	
	public ManualAccessSettingConfigurator(ManualAccessConfig config)
	{
		this.config = config;
	}
	
	@Override
	public void setManualApproval(boolean enabledFlag) {
		config.setEnabled(enabledFlag);
	}

}
