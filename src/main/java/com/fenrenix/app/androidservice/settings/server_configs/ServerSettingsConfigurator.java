/*
 * Passes password and port changes on to a ServerConfigs, giving code outside this package access
 * to its package-private setters.
 */
package com.fenrenix.app.androidservice.settings.server_configs;

import com.fenrenix.app.androidservice.interfaces.gui.configurators.ServerConfigurator;

public class ServerSettingsConfigurator implements ServerConfigurator {

	private ServerConfigs serverConfigs;
	
	public ServerSettingsConfigurator(ServerConfigs serverConfigs) {
		this.serverConfigs = serverConfigs;
	}
	
	@Override
	public void changePassword(String newPassword) {
		serverConfigs.changePassword(newPassword);
	}
	
	public void changePort(int port){
		serverConfigs.changePort(port);
	}

}
