/*
 * Pairs an error name with its description; the fields have no getters.
 */
package com.fenrenix.wfm.response.server.errors;

public class TaskStatusError {

    private String error;
    private String description;

    public TaskStatusError(String error, String description) {
        this.error = error;
        this.description = description;
    }
}
