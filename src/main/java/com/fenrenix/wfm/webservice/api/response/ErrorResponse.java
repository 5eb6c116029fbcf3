package com.fenrenix.wfm.webservice.api.response;

/**
 * DTO for sending an error response to the UI
 *
 */
public class ErrorResponse {

	private String error;
	private String reason;
	
	/**
	 * @param error - the error
	 * @param reason - description of why the request failed
	 */
	public ErrorResponse(String error, String reason) {
		// Both values are stored unchanged; null is accepted for either.
		this.error = error;
		this.reason = reason;
	}
	
}
