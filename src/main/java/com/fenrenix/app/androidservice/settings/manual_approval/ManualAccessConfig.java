/*
 * Holds the manual-approval flag, off by default; only code in this package can change it, through
 * setEnabled.
 */
package com.fenrenix.app.androidservice.settings.manual_approval;

import com.fenrenix.app.androidservice.interfaces.environment.ManualAcessConfigProvider;

public class ManualAccessConfig implements ManualAcessConfigProvider {

	static boolean DEFAULT_MANUAL_ENABLED = false;
	
	private boolean enabled = DEFAULT_MANUAL_ENABLED;
	
	
	
	public boolean isManualAccessEnabled() {
		return enabled;
	}

	void setEnabled(boolean flag)
	{
		enabled = flag;
	}
}
