/*
 * Carries an action and its data as two strings, read only through getters.
 */
package com.fenrenix.wfm.request;

public class TaskUpdateRequest {

    private String action;
    private String data;

    public TaskUpdateRequest() {

    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
