package com.fenrenix.wfm.tasks.building;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.TaskProgress;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.fenrenix.wfm.tasks.copy.CopyDescription;
import com.fenrenix.wfm.tasks.copy.CopyFileVisitor;
import com.fenrenix.wfm.tasks.interfaces.ProgressHandler;
import com.fenrenix.wfm.utils.FileVisitResult;
import com.fenrenix.wfm.utils.FileWalker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class CopyTask extends Task implements ConflictHandler, ProgressHandler {
    private File dest; // destination directory
    private File src; // source
    // Total bytes for current file
    private long currentFileBytes = 0;
    // Bytes copied for current file
    private long currentFileBytesCopied = 0;
    private CopyFileVisitor copyFileVisitor;
    private int filesCopied = 0;
    private int totalFiles = 0;
    // it's an abstract file walker, when walkTree is called, it walks entire tree with a given FileVisitor
    FileWalker walker = new FileWalker();
    // Field fileCounter is used to count the files and bytes before copying
    FileCounter fileCounter;
    HashMap<File, FileCounterResult> selectedFiles = new HashMap<>();
    private Stack<String> files = new Stack<>();
    private ArrayList<String> fileNames; // names of the files relative to src directory
    private CopyDescription description;
    private Locker<File> locker;
    private SAFConflict.Configurator safConfigurator;

    CopyTask (Locker<File> locker, ArrayList<String> files, File dest, File src, SAFConflict.Configurator safConfigurator) {
        // The same list is passed as both the relative names and the full-path files.
        this(locker, files, dest, src, files,  safConfigurator);
    }

    CopyTask(Locker<File> locker, ArrayList<String> fileNames, File dest, File src,
                    ArrayList<String> fullPathFiles, SAFConflict.Configurator safConfigurator) {
        this.locker = locker;
        this.fileNames = fileNames;
        this.src = src;
        this.dest = dest;
        // The task listens to its own events; the progress fields below change only through these
        // callbacks.
        addCompleteListener(this);
        addStartListener(this);
        addUpdateListener(this);
        addSkipListener(this);
        this.description = new CopyDescription(src, dest);
        this.safConfigurator = safConfigurator;
    }

    @Override
    public void startedNewFile(File file) {
        // Directories count as 0 bytes, so they add no byte-level progress.
        currentFileBytes = file.isDirectory() ? 0 : file.length();
        currentFileBytesCopied = 0;
        // Stores the path relative to src; the +1 skips the separator, so src "/sdcard/a" and
        // "/sdcard/a/b/c.txt" give "b/c.txt". Pushed here and popped in done/skipped, so the top
        // is the innermost entry in progress.
        files.push(file.getAbsolutePath().substring(src.getAbsolutePath().length() + 1));
    }

    @Override
    public void done(FileCounterResult result) {
        filesCopied += result.getTotalFiles();
        files.pop();
        currentFileBytes = 0;
    }

    @Override
    public void currentFileUpdate(long currentFileBytesCopied) {
        // Callers pass increments, which are summed for the current file.
        this.currentFileBytesCopied += currentFileBytesCopied;
    }

    /**
     * Cancels the work all methods associated with this class
     */
    @Override
    public void cancel() {
        super.cancel();
        // The visitor exists only after onStart and the counter only after onPrepare, so either
        // may still be null.
        if (copyFileVisitor != null)
            copyFileVisitor.cancel();
        if (fileCounter != null)
            fileCounter.cancel();
        walker.cancel();
    }

    @Override
    public Conflict.Result handle(Conflict conflict) {
        return stickToConflict(conflict);
    }

    /**
     * Example: 4 of 10 files done is 40 %. A 1000-byte current file with 500 bytes copied adds
     * 500*100/(1000*10) = 5 %, for 45 % in all. With 0 total files the result is NaN, which
     * TaskProgress reports as 0.
     */
    @Override
    public TaskProgress getProgress() {
        // Double percentage consists of total file number complete percentage + current file progress.
        double percentage = 0;
        double percentFiles = 0;
        double percentBytes = 0;
        // If preparing, can't calculate percentage
        if (getStatus() == TaskProgress.Status.PREPARING) {
            percentFiles = 0;
        } else {
            // Get files that are ready
            double filesReady = filesCopied;
            // Get total files ready
            double total = totalFiles;
            // Calc percentage how many files copied
            percentFiles = (filesReady * 100) / total;
        }
        // Check if currfile is a dir or file
        if (currentFileBytes != 0) {
            // If files then calculate progress
            // Get total bytes that are copied
            double bytesReady = currentFileBytesCopied;
            // Get total bytes
            double bytesTotal = currentFileBytes * 1.0 * totalFiles;
            // Calc percentage of bytes copied
            percentBytes = (bytesReady * 100) / bytesTotal;
        }
        percentage = percentFiles + percentBytes;
        // Check if has conflict
        if (isInConflict()) {
            Conflict.ConflictInfo info = getConflictInfo();
            return new TaskProgress(percentage, totalFiles, filesCopied,
                    files.peek(), dest, info.getConflictType(), info.getDialog());
        } else {
            return new TaskProgress(percentage, totalFiles, filesCopied,
                    files.isEmpty()? null : files.peek(), dest);
        }
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public void onStart() {
        super.onStart();
        copyFileVisitor = new CopyFileVisitor(this,
                getFileEntranceListeners(),
                getUpdateListeners(), getCompleteListeners(), getSkipListeners(),
                src, dest, locker, safConfigurator);
        for (int i = 0; i < fileNames.size(); i++) {
            // Once cancelled, the remaining top-level entries are not walked; a TERMINATE result
            // or an IOException cancels the whole task.
            if (!isCancelled()) {
                File file = new File(src, fileNames.get(i));
                try {
                    if (walker.walkTree(file, copyFileVisitor) == FileVisitResult.TERMINATE) {
                        // Walk was terminated, cancel the task
                        cancel();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    cancel();
                }
            }
        }
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // Count all the selected files to be able to calculate progress and show info
        fileCounter = new FileCounter(fileNames, src);
        FileCounterResult total = fileCounter.countFiles(true);
        // Set during preparation; getProgress ignores it while the status is PREPARING.
        totalFiles = total.getTotalFiles();
    }

    @Override
    public void skipped(File skipped, FileCounterResult countResult) {
        // Skipped entries still count as processed, so the file percentage can reach 100 %.
        filesCopied += countResult.getTotalFiles();
        files.pop();
        currentFileBytes = 0;
    }
}
