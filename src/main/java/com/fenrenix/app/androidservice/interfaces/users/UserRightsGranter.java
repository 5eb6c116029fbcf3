package com.fenrenix.app.androidservice.interfaces.users;

// IPC interface
public interface UserRightsGranter {

	/**
	 * Called to allow server access
	 */
	public void grantServerAccess(String clientIP);

	/**
	 * Called to prohibit server access.
	 */
	public void denyServerAccess(String clientIP);
	
}
