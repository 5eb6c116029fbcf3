/*
 * Reads port and password extras from an Intent and applies them through a
 * ServerSettingsConfigurator, port first, then password.
 */
package com.fenrenix.app.androidservice.settings.server_configs;

import android.content.Intent;

import com.fenrenix.app.androidservice.settings.ConfigReader;

public class ServerConfigsReader implements ConfigReader {

	private ServerSettingsConfigurator configurator;
	
	public static String PORT_KEY = "PORT_KEY";
	public static String PASS_KEY = "PASS_KEY";
	
	public ServerConfigsReader(ServerSettingsConfigurator configurator)
	{
		this.configurator = configurator;
	}
	
	public void readConfigs(Intent configsIntent) {
		
		// A missing port extra falls back to the default port.
		int port = configsIntent.getIntExtra(PORT_KEY, ServerConfigs.DEFAULT_PORT );
		configurator.changePort(port);
		
		String password = configsIntent.getStringExtra(PASS_KEY);
		// A missing password becomes the empty default, which turns password protection off.
		if (password == null ) password = ServerConfigs.DEFAULT_PASSWORD;
		configurator.changePassword(password);
	}

}
