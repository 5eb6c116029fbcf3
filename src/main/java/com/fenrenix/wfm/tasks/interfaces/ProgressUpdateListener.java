package com.fenrenix.wfm.tasks.interfaces;

/**
 * An Observer interface to implement so that the observer can be informed
 * of actively changing changes and statuses of an observable.
 * This is done primarily so that the observer can update a progressbar
 * or other visual counting-type indicator.
 * */
public interface ProgressUpdateListener {
    /**
     * Receives partial progress for the file currently being processed.
     */
    void currentFileUpdate(long updatePartial);
}
