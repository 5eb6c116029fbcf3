package com.fenrenix.wfm.webservice.api.response.pojo;

/**
 * DTO for sending task statuses to the UI
 *
 */
public class UiTaskStatus {
	
}
