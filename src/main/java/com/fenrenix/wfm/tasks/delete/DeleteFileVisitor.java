package com.fenrenix.wfm.tasks.delete;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.conflictables.DeleteCallable;
import com.fenrenix.wfm.tasks.conflictables.FileLockCallable;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.fenrenix.wfm.tasks.interfaces.ProgressHandler;
import com.fenrenix.wfm.utils.FileVisitResult;
import com.fenrenix.wfm.utils.ResponseBasedFileVisitor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Deletes a tree depth-first: files as they are visited, and each directory only after its
 * contents, so it is empty by then.
 */
public class DeleteFileVisitor extends ResponseBasedFileVisitor implements FileLockCallable.Configurator, DeleteCallable.Configurator {

    /**
     * Both skip flags are set during conflict resolution and stay set for the rest of this
     * visitor's run.
     */
    private boolean isSkipAllLocked = false;
    private boolean skipDeleteProblem = false;

    private Locker<File> locker;
    private ConflictHandler conflictHandler;
    private ProgressHandler progressHandler;
    private SAFConflict.Configurator safConfigurator;

    public DeleteFileVisitor(Locker<File> locker,
                             ConflictHandler conflictHandler,
                             ProgressHandler progressHandler,
                             SAFConflict.Configurator safConfigurator)
    {
        
        this.locker = locker;
        this.conflictHandler = conflictHandler;
        this.progressHandler = progressHandler;
        this.safConfigurator = safConfigurator;
    }

    @Override
    public FileVisitResult preVisitDirectory(File file) throws IOException {

        progressHandler.startedNewFile(file);

        // The directory is locked before its children are visited. The lock is released when the
        // directory is deleted or skipped.
        FileVisitResult result = runConflictableCode(
                new FileLockCallable(file, locker, this, conflictHandler)
        );

        if (shouldReturn(result)){
            return handleReturn(file, result);
        }
        else return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(File file) throws IOException {

        progressHandler.startedNewFile(file);

        return delete(file);
    }

    @Override
    public FileVisitResult postVisitDirectory(File file, IOException e) throws IOException {
        // Runs only after the walker has finished the children. No start notification is sent for
        // this second visit.
        return delete(file);
    }

    @Override
    public void skipNotLockable() {
        isSkipAllLocked = true;
    }

    @Override
    public boolean canSkipNotLockable() {
        return isSkipAllLocked;
    }

    /*
     * I. Locks the file in anticipation of deleting
     * II. Delete the file
     * III. Unlock
     * */
    private FileVisitResult delete(File file) {

        FileVisitResult result = runConflictableCode(
                new FileLockCallable(file, locker, this, conflictHandler)
        );

        if (shouldReturn(result)){
            return handleReturn(file, result);
        }

        // File is locked, so attempt to delete; its length is read while it is there
        long length = file.length();
        result = runConflictableCode(new DeleteCallable(
                file,
                this,
                safConfigurator,
                conflictHandler
        ));

        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        // Unlock after successful deletion and update progress
        locker.unlock(file);
        // One item of the recorded length. Reading the length now would give 0, because the file
        // no longer exists.
        progressHandler.done(new FileCounterResult(length, 1));

        return FileVisitResult.CONTINUE;
    }

    /**
     * Reports a skipped or terminated item as done so the progress totals still add up. A
     * directory counts its whole remaining subtree.
     */
    private FileVisitResult handleReturn(File file, FileVisitResult result){
        // Unlock because execution will be returned
        locker.unlock(file);
        FileCounterResult update;
        if (file.isDirectory()) {
            FileCounter counter = new FileCounter(Arrays.asList(file));
            update = counter.countFiles(true);
        }
        else{
            update = new FileCounterResult(file.length(), 1);
        }
        progressHandler.done(update);
        return result;
    }

    @Override
    public boolean canSkipDeletingProblems() {
        return skipDeleteProblem;
    }

    @Override
    public void skipDeletingProblems() {
        skipDeleteProblem = true;
    }

    @Override
    public void cancel() {}
}
