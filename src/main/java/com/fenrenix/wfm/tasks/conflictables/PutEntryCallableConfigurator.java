package com.fenrenix.wfm.tasks.conflictables;

public interface PutEntryCallableConfigurator {
}
