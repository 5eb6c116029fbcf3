package com.fenrenix.wfm.tasks.interfaces;

import com.fenrenix.wfm.tasks.FileCounterResult;

/**
 * A listener that will be notified upon completion of a task.
 * */
public interface CompleteListener {
    /**
     * The visitors also call this for skipped items, so totals still reach the full count.
     */
    void done(FileCounterResult completionInfo);
}
