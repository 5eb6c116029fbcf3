/*
 * Checks the Authorization value a client sends against the AuthEncoder's encoding of that
 * client's IP, and logs the check.
 */
package com.fenrenix.app.androidservice.settings;

import android.util.Log;

import com.fenrenix.app.androidservice.interfaces.users.AuthEncoder;
import com.fenrenix.wfm.interfaces.users.validators.UserAuthValidator;

public class UserAuthManager implements UserAuthValidator {

	private AuthEncoder encoder;
	
	public UserAuthManager(AuthEncoder encoder){
		this.encoder = encoder;
	}
	
	@Override
	public boolean isAuthTokenValid(String clientIP, String authToken) {
        Log.d("AuthValidation", "Checking auth token");
		// Null tokens and tokens of six characters or fewer are rejected at once; "Basic " alone
		// is six characters, so a bare prefix never gets past here.
		if (authToken != null && authToken.length() > 6) {
			// BEGIN - remove "Basic" prefix 
			String prefixToRemove = "Basic ";
			// A token without the prefix is compared as it stands, so it can still match.
			if (authToken.startsWith(prefixToRemove))
				authToken = authToken.substring(prefixToRemove.length());
			// END
			
			Log.d("AuthValidation" , String.format("IP: %s",clientIP));

            String encodedAuthToken = encoder.encode(clientIP);
            Log.d( "Encoded", "Tokens are equal: " + encodedAuthToken.equals(authToken));

            return encodedAuthToken.equals(authToken);

		}
		return false;
	}

}
