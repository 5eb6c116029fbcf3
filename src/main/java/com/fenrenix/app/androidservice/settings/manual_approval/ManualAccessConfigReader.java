/*
 * Reads the manual-approval flag from an Intent extra under MANUAL_KEY and hands it to a
 * ManualAccessConfigurator.
 */
package com.fenrenix.app.androidservice.settings.manual_approval;

import android.content.Intent;

import com.fenrenix.app.androidservice.interfaces.gui.configurators.ManualAccessConfigurator;
import com.fenrenix.app.androidservice.settings.ConfigReader;

public class ManualAccessConfigReader implements ConfigReader {

	private ManualAccessConfigurator configurator;
	public static String MANUAL_KEY = "MANUAL_KEY";
	
	public ManualAccessConfigReader(ManualAccessConfigurator configurator)
	{
		this.configurator = configurator;
	}
	
	public void readConfigs(Intent intentConfigs) {
		// A missing extra gives the default, false, so each read overwrites any earlier setting.
		boolean useManual = intentConfigs.getBooleanExtra(MANUAL_KEY, ManualAccessConfig.DEFAULT_MANUAL_ENABLED);
		configurator.setManualApproval(useManual);
	}

}
