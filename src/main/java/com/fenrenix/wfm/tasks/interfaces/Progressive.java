package com.fenrenix.wfm.tasks.interfaces;

import com.fenrenix.wfm.tasks.TaskProgress;

/**
 * For progress that is polled on demand rather than pushed to listeners.
 */
public interface Progressive {

    /**
     * Returns an action's current progress.
     * */
    TaskProgress getProgress();
}
