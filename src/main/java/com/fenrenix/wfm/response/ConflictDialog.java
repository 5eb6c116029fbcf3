package com.fenrenix.wfm.response;

import com.fenrenix.wfm.tasks.conflicts.Conflict;

/**
 * Tells the client what happened to a task and which actions it may send back.
 */
public class ConflictDialog {

    private String title;
    private String text;
    private Conflict.Action[] actions;

    public ConflictDialog(String title, String text, Conflict.Action[] actions) {
        this.title = title;
        this.text = text;
        this.actions = actions;
    }
}
