package com.fenrenix.wfm.tasks.interfaces;

import com.fenrenix.wfm.tasks.FileCounterResult;

import java.io.File;

/**
 * This is currently intended to count those files skipped.
 * Files passed to this method were files not processed. All subfiles belonging to the passed in file
 * should be counted as skipped.
 * */
public interface SkipListener {
    /**
     * Reports an item left unprocessed, together with the size and count it accounts for.
     */
    void skipped(File file, FileCounterResult counter);
}
