/*
 * Moves a list of top-level names from a source directory to a destination. For each name it first
 * tries a single rename, and when that fails it runs a nested CopyTask on just that name, with
 * itself registered as that task's start, complete, update and skip listener. The nested task runs
 * synchronously inside onStart, so its callbacks push and pop entries on the same path stack that
 * getProgress reads, and each item reported done is deleted from the source. Progress details,
 * conflict answers and cancellation are forwarded to whichever nested task is current.
 */
package com.fenrenix.wfm.tasks.building;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.response.ConflictDialog;
import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.TaskProgress;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.fenrenix.wfm.tasks.copy.CopyDescription;
import com.fenrenix.wfm.tasks.interfaces.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Перемещает файлы переименованием; если переименование не удалось,
 * файл копируется, а исходник удаляется после копирования.
 */
public class MoveTask extends Task implements ProgressHandler{

    /**
     * The CopyTask for the last name whose rename failed; it is never reset to null, so
     * getProgress and resolve keep consulting the most recent one.
     */
    private Task currentTask = null;

    /**
     * Files counted as finished: a successful rename adds the destination count, otherwise the
     * nested task's done and skipped reports add theirs.
     */
    private int readyFiles = 0;
    private int totalFiles = 0;

    private long readyBytes = 0;
    private long currentFileBytes = 0;

    /**
     * Для определения текущей позиции
     */
    private Stack<String> files = new Stack<>();

    private ArrayList<String> fileNames;
    private File srcDir, destDir;
    private Locker<File> locker;
    private FileCounter fileCounter;
    private CopyDescription description;
    private SAFConflict.Configurator safConfigurator;

    public MoveTask(ArrayList<String> fileNames, File srcDir, File destDir, Locker<File> locker, SAFConflict.Configurator safConfigurator){
        this.fileNames = fileNames;
        this.srcDir = srcDir;
        this.destDir = destDir;
        this.locker = locker;
        fileCounter = new FileCounter(fileNames, srcDir);
        description = new CopyDescription(srcDir, destDir);
        this.safConfigurator = safConfigurator;
    }

    @Override
    public TaskProgress getProgress() {
        TaskProgress result;
        // With 3 of 12 files finished this gives 3 * 100.0 / 12 = 25.0; while the base status is
        // still PREPARING the total is not known yet and 0 is reported.
        double percent = getStatus() == TaskProgress.Status.PREPARING ? 0 :
                          readyFiles * 100.0 / totalFiles;
        if(currentTask != null) {
            TaskProgress current = currentTask.getProgress();
            ConflictDialog dialog = null;
            String conflictType = null;
            // Conflict type and dialog are taken from the nested task only while it is blocked on
            // a conflict, so the caller can show that dialog and answer through resolve.
            if (currentTask.isInConflict()) {
                conflictType = current.getConflictType();
                dialog = current.getDialog();
            }
            result = new TaskProgress(percent, totalFiles, readyFiles,
                    files.isEmpty() ? null : files.peek(), destDir,
                    conflictType,
                    dialog);
        }
        else{
            result = new TaskProgress(percent, totalFiles, readyFiles,
                    files.empty() ? null : files.peek(), destDir);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        ArrayList<String> fileNameHolder = new ArrayList<>();
        for(String file : fileNames){
            if(isCancelled())
                break;
            File srcFile = new File(srcDir, file);
            // Stores the path relative to srcDir: for srcDir /a and file /a/b/c.txt, cutting the
            // prefix length plus one for the separator leaves b/c.txt; this top-level entry is
            // popped after the rename or copy.
            files.push(srcFile.getAbsolutePath().substring(srcDir.getAbsolutePath().length() + 1));
            File destFile = new File(destDir, file);
            // The one-element list is reused for every name, so the nested task and the counter
            // only ever see the current name.
            fileNameHolder.clear();
            fileNameHolder.add(file);
            if(!srcFile.renameTo(destFile)){
                // The nested constructor takes the destination before the source; the task runs on
                // this thread, and the callbacks registered below drive the stack and counts.
                currentTask = new CopyTask(locker, fileNameHolder, destDir, srcDir, safConfigurator);
                currentTask.addStartListener(this);
                currentTask.addCompleteListener(this);
                currentTask.addUpdateListener(this);
                currentTask.addSkipListener(this);
                currentTask.run();
                // A cancel inside the nested task propagates up, and the loop then stops at its
                // next isCancelled check.
                if(currentTask.isCancelled())
                    cancel();

                fileNameHolder.clear();
                files.pop();

            }else{
                // After a rename the items already sit under destDir, so they are counted there to
                // add their files and bytes to the totals.
                FileCounter counter = new FileCounter(fileNameHolder, destDir);
                FileCounterResult result = counter.countFiles(true);
                readyFiles += result.getTotalFiles();
                readyBytes += result.getTotalBytes();
                files.pop();
            }
        }
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        // The total is counted once before onStart runs, and getProgress divides by it.
        FileCounterResult result = fileCounter.countFiles(true);
        totalFiles = result.getTotalFiles();
    }

    @Override
    public void done(FileCounterResult result) {
        // Called by the nested task when an item finishes: the top stack entry is popped and
        // deleted from the source by its relative path; File.delete removes a directory only when
        // it is empty.
        readyFiles += result.getTotalFiles();
        String file = files.pop();
        new File(srcDir, file).delete();
        currentFileBytes = 0;
    }

    @Override
    public void startedNewFile(File file) {
        files.push(file.getAbsolutePath().substring(srcDir.getAbsolutePath().length() + 1));
        currentFileBytes = 0;
    }

    @Override
    public void currentFileUpdate(long bytesCount) {
        currentFileBytes += bytesCount;
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public void resolve(Conflict.Action action, String parameter) {
        // Answers go to the nested task while it waits on a conflict; otherwise the base method
        // runs, which throws IllegalStateException unless this task itself is stuck to one.
        if(currentTask != null && currentTask.isInConflict())
            currentTask.resolve(action, parameter);
        else
            super.resolve(action, parameter);
    }

    @Override
    public void skipped(File file, FileCounterResult filesSkipped) {
        // Skipped items still count toward readyFiles, but their source entry is only popped, not
        // deleted.
        readyFiles += filesSkipped.getTotalFiles();
        files.pop();
        currentFileBytes = 0;
    }

    @Override
    public void cancel() {
        super.cancel();
        // The running nested task is cancelled as well, so it sees the cancellation alongside this
        // task.
        if(currentTask!=null){
            currentTask.cancel();
        }
    }
}
