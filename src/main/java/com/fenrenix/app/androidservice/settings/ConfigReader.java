/*
 * Declares no methods; both settings readers implement it, each adding its own
 * readConfigs(Intent).
 */
package com.fenrenix.app.androidservice.settings;

public interface ConfigReader {
	
}
