package org.nanohttpd.protocols.http.headers;

/**
 * An exception indicating an HTTP header value was empty. 
 * 
 */
public class EmptyHeaderException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public EmptyHeaderException(String message) {
		super(message);
	}
	
}
