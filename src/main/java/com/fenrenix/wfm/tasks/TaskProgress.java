package com.fenrenix.wfm.tasks;

import com.fenrenix.wfm.response.ConflictDialog;

import java.io.File;

/**
 * This class returns after getProgress method is called on a task. Contains information about
 * current task progress that can be rendered.
 */
public class TaskProgress {
    private double totalDonePercentage;
    private int total;
    private int ready;
    private String currentFile; // Name of the current file
    private String workingDir; // Current directory where work is kept
    private boolean hasConflict;
    private String conflictType;
    private ConflictDialog dialog;

    public TaskProgress(double percentage, int total, int ready, String userFriendlyName, File workingDir) {
        this(percentage, total, ready, userFriendlyName, workingDir, false, null, null);
    }

    private TaskProgress(double totalDonePercentage, int total, int ready,
                         String currentFile, File workingDir, boolean hasConflict, String conflictType, ConflictDialog dialog) {
        // A conflict needs both a type and a dialog; the public constructor sets hasConflict only
        // when both are non-null.
        if (hasConflict) {
            if (conflictType == null || dialog == null) {
                throw new IllegalArgumentException(currentFile + " Conflict cannot be null " + conflictType + " " + dialog);
            }
        }
        // 0 of 0 entries (a task not started yet) is 0 %, not NaN, which JSON can't carry
        this.totalDonePercentage = Double.isNaN(totalDonePercentage) ? 0 : totalDonePercentage;
        this.total = total;
        this.ready = ready;
        this.currentFile = currentFile;
        // Stored as an absolute path string; a null directory throws here.
        this.workingDir = workingDir.getAbsolutePath();
        this.hasConflict = hasConflict;
        this.conflictType = conflictType;
        this.dialog = dialog;
    }

    public TaskProgress(double percentage, int total, int ready, String userFriendlyName,
                        File workingDir, String conflictType, ConflictDialog dialog) {
        this(percentage, total, ready, userFriendlyName, workingDir,
                (conflictType != null) && (dialog != null), conflictType, dialog);
    }

    /**
     * The cast truncates: 99.9 counts as 99, so the task is done only at 100 % or more with ready
     * equal to total.
     */
    public boolean isDone() {
        return (total == ready) && ((long) totalDonePercentage == 100);
    }


    public String getConflictType() {
        return conflictType;
    }

    public ConflictDialog getDialog() {
        return dialog;
    }

    public boolean hasConflict() {
        return hasConflict;
    }

    @Override
    public String toString() {
        return "percentage: " + totalDonePercentage + " ready: " + ready + " total: " + total;
    }

    public enum Status {
        /**
         * Initial state
         */
        NOT_STARTED,
        /**
         * Not possible to set progress, in preparation
         */
        PREPARING,
        /**
         * Work in progress
         */
        IN_PROGRESS,
        /**
         * Received cancellation signal
         */
        CANCELLING,
        /**
         * Cancelled
         */
        CANCELLED,
        /**
         * Work finished
         */
        COMPLETED;
    }
}
