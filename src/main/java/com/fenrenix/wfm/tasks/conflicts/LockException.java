package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

/**
 * Thrown when a file is locked by another task.
 */
public class LockException extends Exception {

    private File conflictedFile;

    public LockException(File conflictedFile) {
        super(conflictedFile.getAbsolutePath());
        this.conflictedFile = conflictedFile;
    }

    public File getConflictedFile() {
        return conflictedFile;
    }
}
