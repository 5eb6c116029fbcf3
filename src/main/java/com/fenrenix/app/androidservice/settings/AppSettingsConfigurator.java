/*
 * Binder given to bound clients that forwards each settings change to one of two configurators:
 * manual-approval toggling goes to the ManualAccessConfigurator and password changes go to the
 * ServerConfigurator. It keeps no state beyond those two references, so every call takes effect
 * only through them.
 */
package com.fenrenix.app.androidservice.settings;

import android.os.Binder;

import com.fenrenix.app.androidservice.interfaces.gui.configurators.AppConfigurator;
import com.fenrenix.app.androidservice.interfaces.gui.configurators.ManualAccessConfigurator;
import com.fenrenix.app.androidservice.interfaces.gui.configurators.ServerConfigurator;

/**
 * Binder handed to bound clients so they can change the app settings.
 * */
public class AppSettingsConfigurator extends Binder implements AppConfigurator {

	private ServerConfigurator serverConfigurator;
	private ManualAccessConfigurator accessConfigurator;
	
	public AppSettingsConfigurator(ServerConfigurator serverConfigurator , ManualAccessConfigurator accessConfigurator)
	{
		this.serverConfigurator = serverConfigurator;
		this.accessConfigurator = accessConfigurator;
	}
	
	@Override
	public void setManualApproval(boolean enabledFlag) {
		accessConfigurator.setManualApproval(enabledFlag);
	}

	@Override
	public void changePassword(String newPassword) {
		serverConfigurator.changePassword(newPassword);
	}

}
