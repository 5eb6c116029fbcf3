/*
 * Bundles a task's id, status, progress and description for the client; hasConflict delegates to
 * the progress, so progress must not be null when it is called.
 */
package com.fenrenix.wfm.response;

import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.TaskProgress;

public class TaskStatus {

    private int id;
    private TaskProgress.Status status;
    private TaskProgress progress;
    private Description description;

    public TaskStatus(int id, TaskProgress.Status status, TaskProgress progress, Description description) {
        this.id = id;
        this.status = status;
        this.progress = progress;
        this.description = description;
    }

    public boolean hasConflict() {
        return progress.hasConflict();
    }
}
