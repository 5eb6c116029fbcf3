/*
 * Keeps two IP sets, approved and denied, that answer the server's access checks. allowAccess and
 * denyAccess move an IP from one set to the other under a lock, so after either call the IP sits
 * in just one set. When manual approval is off, isAccessAllowed returns true for any IP, yet
 * isAccessProhibited still reports IPs on the denied list.
 */
package com.fenrenix.app.androidservice.settings;

import com.fenrenix.app.androidservice.interfaces.users.UserPermissionManager;
import com.fenrenix.app.androidservice.settings.manual_approval.ManualAccessConfig;
import com.fenrenix.wfm.interfaces.users.validators.UserAccessValidator;

import java.util.HashSet;
import java.util.Set;

public class UserAccessManager implements UserAccessValidator , UserPermissionManager {

	private ManualAccessConfig accessConfig;
	private Set<String> deniedClients = new HashSet<String>();
	private Set<String> approvedClients = new HashSet<String>();
	private Object lock = new Object();
	
	public UserAccessManager(ManualAccessConfig accessConfig)
	{
		this.accessConfig = accessConfig;
	}
	
	@Override
	public boolean isAccessAllowed(String clientIP) {
		// Grant access if manual client authorize is disabled 
		boolean isManualAccessEnabled = accessConfig.isManualAccessEnabled();
		boolean clientApproved = approvedClients.contains(clientIP);
		// Example: with manual approval on and the IP not yet approved this gives false; with it
		// off it gives true.
		return !isManualAccessEnabled || clientApproved;
	}
	
	@Override
	public boolean isAccessProhibited(String clientIP) {
		return deniedClients.contains(clientIP);
	}

	void allowAccess(String clientIP)
	{
		synchronized (lock) {
			// Removing first means a later prohibition check for this IP returns false.
			deniedClients.remove(clientIP);
			approvedClients.add(clientIP);	
		}
	}
	
	void denyAccess(String clientIP)
	{
		synchronized (lock) {
			approvedClients.remove(clientIP);
			deniedClients.add(clientIP);
		}
	}
	
}
