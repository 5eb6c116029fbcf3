/*
 * Stores the server port and password and builds the expected auth token for a client IP. encode
 * joins the IP and password as "ip:password" and Base64-encodes the bytes with no line breaks, the
 * same shape as an HTTP Basic credential. An empty password makes isSecuredByPass return false.
 */
package com.fenrenix.app.androidservice.settings.server_configs;

import android.util.Base64;
import android.util.Log;

import com.fenrenix.app.androidservice.interfaces.users.AuthEncoder;
import com.fenrenix.wfm.interfaces.environment.ServerConfigProvider;

public class ServerConfigs implements ServerConfigProvider , AuthEncoder {

	static String DEFAULT_PASSWORD = ""; // empty string disables password protection
	
	static int DEFAULT_PORT = 1234;
	
	private String password = DEFAULT_PASSWORD;
	private Integer port = DEFAULT_PORT;

	
	void changePassword(String password)
	{
        // Null is stored as empty, so encode and isSecuredByPass never see null.
        if (password == null ) password = "";
		this.password = password;
	}
	
	void changePort(int port)
	{
		this.port = port;
	}
	
	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String encode(String input) {
		StringBuilder secretBuilder = new StringBuilder(input);
		secretBuilder.append(':');
		secretBuilder.append(password);
        Log.d("ServerConfigs", "Encoding " + input);
        System.out.println();
		// Example: input "a" with password "b" encodes "a:b" to "YTpi".
		return Base64.encodeToString(secretBuilder.toString().getBytes(), Base64.NO_WRAP );
	}

	@Override
	public boolean isSecuredByPass() {
		return password != null && password.length() > 0;
	}
	
}
