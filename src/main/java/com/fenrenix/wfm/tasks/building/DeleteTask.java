package com.fenrenix.wfm.tasks.building;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.TaskProgress;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.fenrenix.wfm.tasks.delete.DeleteFileVisitor;
import com.fenrenix.wfm.tasks.interfaces.ProgressHandler;
import com.fenrenix.wfm.utils.FileWalker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DeleteTask extends Task implements ConflictHandler, ProgressHandler {
    private ArrayList<File> files;
    private String currentFile;
    private int total = 0;
    private int ready = 0;
    private FileWalker walker = new FileWalker();
    private FileCounter fileCounter;
    private DeleteFileVisitor visitor;
    private File srcDir;

    DeleteTask(Locker<File> locker, ArrayList<File> files, File srcDir, SAFConflict.Configurator safConfigurator) {
        this.files = files;
        // The counter and visitor are built here, unlike CopyTask, which creates them in
        // onPrepare/onStart.
        this.fileCounter = new FileCounter(this.files);
        visitor = new DeleteFileVisitor(locker, this, this, safConfigurator);
        this.srcDir = srcDir;
    }


    @Override
    public TaskProgress getProgress() {
        // Example: 3 of 12 entries deleted gives 25 %. With total 0 the result is NaN, which
        // TaskProgress turns into 0.
        double percentage = (getStatus() == TaskProgress.Status.PREPARING) ? 0 : (ready * 100.0) / total;
        if (isInConflict()) {
            Conflict.ConflictInfo conflictInfo = getConflictInfo();
            return new TaskProgress(percentage, total, ready, currentFile, srcDir,
                    conflictInfo.getConflictType(), conflictInfo.getDialog());
        }
        return new TaskProgress(percentage, total, ready, currentFile, srcDir);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        FileCounterResult result = fileCounter.countFiles(true);
        total = result.getTotalFiles();
    }

    @Override
    public void onStart() {
        super.onStart();
        for (File file : files) {
            try {
                // An IOException on one entry cancels the task.
                walker.walkTree(file, visitor);
            } catch (IOException e) {
                e.printStackTrace();
                cancel();
            }
        }
    }

    @Override
    public void startedNewFile(File file) {
        String path = file.getAbsolutePath();
        // Relative to srcDir; the +1 drops the separator.
        currentFile = path.substring(srcDir.getAbsolutePath().length() + 1);
    }

    @Override
    public void currentFileUpdate(long processedByteCount) {

    }

    @Override
    public void done(FileCounterResult result) {
        ready += result.getTotalFiles();
        currentFile = null;
    }

    @Override
    public void skipped(File skipped, FileCounterResult result) {

    }

    @Override
    public Conflict.Result handle(Conflict conflict) {
        return stickToConflict(conflict);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (fileCounter != null) {
            fileCounter.cancel();
        }
        if (visitor != null) {
            visitor.cancel();
        }
        walker.cancel();
    }

    @Override
    public Description getDescription() {
        // This task has no description; callers get null.
        return null;
    }
}
