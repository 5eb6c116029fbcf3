package com.fenrenix.wfm.tasks.conflictables;

public class PutEntryCallable {
    public interface Configurator {
    }
}
