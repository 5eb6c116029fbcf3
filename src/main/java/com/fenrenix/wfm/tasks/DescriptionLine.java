/*
 * Holds one line of a task description, a title paired with its text.
 */
package com.fenrenix.wfm.tasks;

public class DescriptionLine {
    private String title;
    private String text;

    public DescriptionLine(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
