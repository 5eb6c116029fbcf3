package com.fenrenix.wfm.tasks.interfaces;

/**
 * Provides a convenience interface that extends all other progress
 * related interfaces
 * */
public interface ProgressHandler extends StartListener,
        ProgressUpdateListener,
        CompleteListener,
        SkipListener {
}
