/*
 * Copies the walked tree from under src to the same relative places under dest, one visit at a
 * time. A directory is announced, locked, and given its destination directory before its contents.
 * A file is announced, locked, given its destination parent, and copied through CopyConflictable.
 * After a directory's contents it is unlocked and reported done as one entry. Each step goes
 * through runConflictableCode, and a result that shouldReturn flags stops the visit: the entry is
 * unlocked and reported to the skip listeners with its full size. The visitor also acts as the
 * Configurator for its callables, holding the cancel flag and the skip-all flags they read and
 * set.
 */
package com.fenrenix.wfm.tasks.copy;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.conflictables.CopyConflictable;
import com.fenrenix.wfm.tasks.conflictables.FileLockCallable;
import com.fenrenix.wfm.tasks.conflictables.MkdirsCallable;
import com.fenrenix.wfm.tasks.conflictables.OpenInputStreamCallable;
import com.fenrenix.wfm.tasks.conflictables.StreamRWCallable;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.fenrenix.wfm.tasks.interfaces.CompleteListener;
import com.fenrenix.wfm.tasks.interfaces.ProgressUpdateListener;
import com.fenrenix.wfm.tasks.interfaces.SkipListener;
import com.fenrenix.wfm.tasks.interfaces.StartListener;
import com.fenrenix.wfm.utils.FileVisitResult;
import com.fenrenix.wfm.utils.ResponseBasedFileVisitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CopyFileVisitor extends ResponseBasedFileVisitor implements FileLockCallable.Configurator, MkdirsCallable.Configurator, OpenInputStreamCallable.Configurator, StreamRWCallable.Configurator {

    /**
     * Volatile, so a cancel from another thread is seen by the walking thread; each visit checks
     * it first.
     */
    private volatile boolean isCancelled = false;
    /**
     * Skip-all flags, one per kind of problem; they are set only through the Configurator methods
     * below and are never reset.
     */
    private boolean skipNotLockable = false;
    private boolean skipDirMakingProblem = false;
    private boolean skipNotFound = false;
    private boolean skipRWProblems = false;

    private ConflictHandler conflictHandler;
    private ArrayList<StartListener> startListeners;
    private ArrayList<ProgressUpdateListener> updateListeners;
    private ArrayList<CompleteListener> completeListeners;
    private ArrayList<SkipListener> skipListeners;
    private File src;
    private File dest;
    private Locker<File> locker;
    private SAFConflict.Configurator safConfigurator;

    public CopyFileVisitor(ConflictHandler conflictHandler,
                           ArrayList<StartListener> startListeners,
                           ArrayList<ProgressUpdateListener> updateListeners,
                           ArrayList<CompleteListener> completeListeners,
                           ArrayList<SkipListener> skipListeners,
                           File src, File dest, Locker<File> locker,
                           SAFConflict.Configurator safConfigurator) {
        this.conflictHandler = conflictHandler;
        this.startListeners = startListeners;
        this.updateListeners = updateListeners;
        this.completeListeners = completeListeners;
        this.skipListeners = skipListeners;
        this.src = src;
        this.dest = dest;
        this.locker = locker;
        this.safConfigurator = safConfigurator;
    }

    @Override
    public FileVisitResult preVisitDirectory(File file) throws IOException {
        if (isCancelled) {
            return FileVisitResult.TERMINATE;
        }

        // Lock before making the destination directory, so a directory that cannot be locked
        // leaves nothing under dest.
        FileVisitResult result = startAndLock(file);
        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        result = makeDirs(destinationOf(file));
        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(File file) throws IOException {
        if (isCancelled) {
            return FileVisitResult.TERMINATE;
        }

        FileVisitResult result = startAndLock(file);
        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        File destFile = destinationOf(file);
        // The parent is made here too, because a file directly under src has no preVisitDirectory
        // call that would create its directory under dest.
        result = makeDirs(destFile.getParentFile());
        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        // updateListeners go to the copy itself, so byte progress within a file reaches them.
        result = runConflictableCode(new CopyConflictable(file, destFile, conflictHandler,
                this, safConfigurator, this, updateListeners));
        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        // Unlocked only after a successful copy; every early exit unlocks through handleReturn
        // instead.
        locker.unlock(file);
        completed(new FileCounterResult(file.length(), 1));

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(File file, IOException e) throws IOException {
        // Unlock and completion happen even when cancelled, so the directory is released before
        // TERMINATE stops the walk.
        locker.unlock(file);
        // Zero bytes and one entry, matching how FileCounter counts a directory when countDirs is
        // true.
        completed(new FileCounterResult(0L, 1));

        if (isCancelled) {
            return FileVisitResult.TERMINATE;
        }

        return FileVisitResult.CONTINUE;
    }

    /**
     * Start listeners hear of the file before the lock is tried, so they see it even if locking
     * fails.
     */
    private FileVisitResult startAndLock(File file) {
        started(file);
        return runConflictableCode(new FileLockCallable(file, locker, this, conflictHandler));
    }

    // The same place under dest as the file has under src
    private File destinationOf(File file) {
        // Example: src /a, file /a/b/c.txt, dest /d gives /d/b/c.txt, since the substring starts
        // at index 3. The file must lie strictly below src.
        return new File(dest, file.getAbsolutePath().substring(src.getAbsolutePath().length() + 1));
    }

    private FileVisitResult makeDirs(File dir) {
        // An existing directory needs no callable and no conflict handling.
        if (dir.isDirectory()) {
            return FileVisitResult.CONTINUE;
        }
        return runConflictableCode(new MkdirsCallable(dir, conflictHandler, this, safConfigurator));
    }

    // The file (or the whole directory) is not copied
    private FileVisitResult handleReturn(File file, FileVisitResult result) {
        locker.unlock(file);

        FileCounterResult skipped;
        // A skipped directory reports its whole tree, with directories counted, so the skipped
        // amounts add up the same way as the totals. Example: two files of 5 and 7 bytes give 12
        // bytes and 3 entries.
        if (file.isDirectory()) {
            skipped = new FileCounter(Arrays.asList(file)).countFiles(true);
        } else {
            skipped = new FileCounterResult(file.length(), 1);
        }

        for (SkipListener listener : skipListeners) {
            listener.skipped(file, skipped);
        }

        // The walk result is returned unchanged, so the walker acts on a skip or a terminate.
        return result;
    }

    private void started(File file) {
        for (StartListener listener : startListeners) {
            listener.startedNewFile(file);
        }
    }

    private void completed(FileCounterResult completionInfo) {
        for (CompleteListener listener : completeListeners) {
            listener.done(completionInfo);
        }
    }

    @Override
    public void cancel() {
        // Only sets the flag; the walk stops at the next visit that checks it.
        isCancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void skipNotLockable() {
        skipNotLockable = true;
    }

    @Override
    public boolean canSkipNotLockable() {
        return skipNotLockable;
    }

    @Override
    public void skipDirMakingProblem() {
        skipDirMakingProblem = true;
    }

    @Override
    public boolean canSkipDirMakingProblem() {
        return skipDirMakingProblem;
    }

    @Override
    public void skipAllNotFound() {
        skipNotFound = true;
    }

    @Override
    public boolean canSkipAllNotFound() {
        return skipNotFound;
    }

    @Override
    public void skipAllRWProblems() {
        skipRWProblems = true;
    }

    @Override
    public boolean canSkipAllRWProblems() {
        return skipRWProblems;
    }
}
