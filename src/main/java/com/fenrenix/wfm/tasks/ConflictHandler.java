package com.fenrenix.wfm.tasks;

import com.fenrenix.wfm.tasks.conflicts.Conflict;

/**
 * This interface endorses task to have a ConflictHandler. Handles conflicts that occur while the task runs.
 */
public interface ConflictHandler {
    /**
     * Called for each conflict met while the task runs; the result tells the task how to go on.
     */
    Conflict.Result handle(Conflict conflict);
}
