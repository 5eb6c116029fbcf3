package com.fenrenix.wfm.tasks;

/**
 * Number of entries and bytes counted in a set of files.
 */
public class FileCounterResult {

    private long totalBytes;
    private int totalFiles;

    public FileCounterResult(long totalBytes, int totalFiles) {
        this.totalBytes = totalBytes;
        this.totalFiles = totalFiles;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getTotalFiles() {
        return totalFiles;
    }
}
