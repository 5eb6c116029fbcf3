/*
 * Writes the selected names under a source directory into a zip stream wrapped around the given
 * output, walking each name's tree with a visitor that adds the entries. The task puts itself into
 * its own start, complete and update listener lists and hands those same lists to the visitor, so
 * the visitor's reports update this task's stack of current files and its ready count, as well as
 * reaching any listeners added later. Conflicts met by the visitor block the walking thread in
 * stickToConflict until resolve or cancel.
 */
package com.fenrenix.wfm.tasks.building;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.TaskProgress;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.interfaces.CompleteListener;
import com.fenrenix.wfm.tasks.interfaces.ProgressHandler;
import com.fenrenix.wfm.tasks.interfaces.ProgressUpdateListener;
import com.fenrenix.wfm.tasks.interfaces.StartListener;
import com.fenrenix.wfm.tasks.zip.ZipFileVisitor;
import com.fenrenix.wfm.utils.FileVisitResult;
import com.fenrenix.wfm.utils.FileWalker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.ZipOutputStream;

public class ZipTask extends Task implements ConflictHandler, ProgressHandler{

    private FileCounter counter;
    private ZipFileVisitor fileVisitor;

    private int totalFiles = 0;
    private int readyFiles = 0;
    /**
     * Bytes written for the current file, reset to 0 whenever a new file starts.
     */
    private int currentSize = 0;

    /**
     * Files being written, innermost on top; startedNewFile pushes and done pops.
     */
    private Stack<File> files = new Stack<>();

    private FileWalker walker = new FileWalker();

    private OutputStream resultOutput;
    private ArrayList<String> fileNames;
    private File srcDir;
    private Locker<File> locker;
    private ArrayList<StartListener> startListeners;
    private ArrayList<CompleteListener> completeListeners;
    private ArrayList<ProgressUpdateListener> updateListeners;

    public ZipTask(Locker<File> locker, OutputStream resultOutput, ArrayList<String> fileNames, File srcDir){
        this.resultOutput = resultOutput;
        this.fileNames = fileNames;
        this.srcDir = srcDir;
        this.locker = locker;
        // The base lists themselves are kept, not copies, so listeners added later through
        // addStartListener and the others still reach the visitor.
        startListeners = getFileEntranceListeners();
        completeListeners = getCompleteListeners();
        updateListeners = getUpdateListeners();

        startListeners.add(this);
        completeListeners.add(this);
        updateListeners.add(this);
    }

    @Override
    public TaskProgress getProgress() {
        // With 3 of 12 files ready this gives 3 * 100.0 / 12 = 25.0; while the status is
        // PREPARING, 0 is reported.
        double percent = getStatus() == TaskProgress.Status.PREPARING ? 0 :
                                                readyFiles * 100.0 / totalFiles;
        // Relative name: for srcDir /a and a current file /a/b/c.txt, cutting the prefix and the
        // separator leaves b/c.txt.
        String currentFileName = files.empty() ? null : files.peek().getAbsolutePath().substring(srcDir.getAbsolutePath().length() + 1);

        TaskProgress progress;
        // Conflict details come from this task's own pending conflict, raised through handle.
        if(isInConflict()) {
            Conflict.ConflictInfo info = getConflictInfo();
            progress = new TaskProgress(percent, totalFiles, readyFiles,
                    currentFileName, srcDir, info.getConflictType(), info.getDialog());
        }
        else {
            progress = new TaskProgress(percent, totalFiles, readyFiles,
                    currentFileName, srcDir);
        }
        return progress;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        counter = new FileCounter(fileNames, srcDir);
        FileCounterResult result = counter.countFiles(true);
        totalFiles = result.getTotalFiles();
    }

    @Override
    public void onStart() {
        super.onStart();
        ZipOutputStream zipOutputStream = new ZipOutputStream(resultOutput);
        // The task passes itself as the conflict handler, so the visitor's conflicts end up in
        // handle.
        fileVisitor = new ZipFileVisitor(zipOutputStream, srcDir, locker, this, startListeners,
                completeListeners, updateListeners);
        for(String fileName : fileNames) {  //Для каждого из верхних уровней папок
            File file = new File(srcDir, fileName);
            try {
                FileVisitResult result = walker.walkTree(file, fileVisitor);
                // A TERMINATE from the walk marks the task cancelled and skips the remaining
                // names.
                if (result == FileVisitResult.TERMINATE) {
                    cancel();
                    break;
                }
            } catch (IOException e) {
                // On an I/O error the task is marked cancelled, but there is no break here, so the
                // loop goes on to the next name.
                e.printStackTrace();
                cancel();
            }
        }
        try {
            // The zip stream is closed first so its central directory is written before the output
            // is closed; this runs after a cancellation too.
            zipOutputStream.close();
            resultOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            cancel();
        }
    }

    @Override
    public void done(FileCounterResult result) {
        // Adds the count reported for the finished item and drops it from the stack.
        readyFiles += result.getTotalFiles();
        files.pop();
    }

    @Override
    public void startedNewFile(File file) {
        currentSize = 0;
        files.push(file);
    }

    @Override
    public Description getDescription() {
        return null;
    }

    @Override
    public void currentFileUpdate(long bytesCount) {
        currentSize += bytesCount;
    }

    @Override
    public Conflict.Result handle(Conflict conflict) {
        // Called on the walking thread, which blocks here until another thread answers through
        // resolve or the task is cancelled.
        return stickToConflict(conflict);
    }

    /**
     * Skipped items add nothing to readyFiles here.
     */
    @Override
    public void skipped(File file, FileCounterResult filesCountSkipped) {
    }

    @Override
    public void cancel() {
        super.cancel();
        walker.cancel();
        // The visitor and counter exist only after onStart and onPrepare, hence the null checks;
        // the walker is created with the task.
        if(fileVisitor!=null)
            fileVisitor.cancel();
        if(counter!=null)
            counter.cancel();
    }
}
