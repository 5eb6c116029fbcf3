/*
 * Binder that turns client grant and deny requests into calls on a shared UserAccessManager, whose
 * approved and denied sets then answer the access checks.
 */
package com.fenrenix.app.androidservice.settings;

import android.os.Binder;

import com.fenrenix.app.androidservice.interfaces.users.UserRightsGranter;

public class UserAccessConfigurator extends Binder implements UserRightsGranter {

	private UserAccessManager accessManager;
	
	public UserAccessConfigurator(UserAccessManager accessManager)
	{
		this.accessManager = accessManager;
	}
	
	@Override
	public void grantServerAccess(String clientIP) {
		accessManager.allowAccess(clientIP);
	}
	
	@Override
	public void denyServerAccess(String clientIP) {
		accessManager.denyAccess(clientIP);
	}

}
