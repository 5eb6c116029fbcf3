package com.fenrenix.wfm.tasks;

public class DescriptionLine {
    public DescriptionLine(String title, String text) {
    }
}
