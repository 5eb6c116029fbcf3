/*
 * Writes a walked file tree into one ZipOutputStream, serving as the FileVisitor that FileWalker
 * calls for each directory and file. Directories become empty entries ending in a slash. Files are
 * locked, opened, streamed into their entry and unlocked, with each step run through
 * runConflictableCode. This object is passed as the Configurator, so skip-all choices carry over
 * between items. A TERMINATE or SKIP_SUBTREE from any step goes through handleReturn.
 */
package com.fenrenix.wfm.tasks.zip;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.FileCounter;
import com.fenrenix.wfm.tasks.FileCounterResult;
import com.fenrenix.wfm.tasks.conflictables.FileLockCallable;
import com.fenrenix.wfm.tasks.conflictables.OpenInputStreamCallable;
import com.fenrenix.wfm.tasks.conflictables.PutEntryCallable;
import com.fenrenix.wfm.tasks.conflictables.StreamRWCallable;
import com.fenrenix.wfm.tasks.interfaces.CompleteListener;
import com.fenrenix.wfm.tasks.interfaces.ProgressUpdateListener;
import com.fenrenix.wfm.tasks.interfaces.StartListener;
import com.fenrenix.wfm.utils.FileVisitResult;
import com.fenrenix.wfm.utils.ResponseBasedFileVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.nanohttpd.protocols.http.NanoHTTPD;

public class ZipFileVisitor extends ResponseBasedFileVisitor implements FileLockCallable.Configurator, PutEntryCallable.Configurator, OpenInputStreamCallable.Configurator, StreamRWCallable.Configurator {

    private boolean isCancelled = false;
    /**
     * Each flag is set once by skipAllRWProblems or skipAllNotFound and is never reset, so a
     * skip-all choice applies to every later item this visitor handles.
     */
    private boolean skipRWProblems = false;
    private boolean skipNotFound = false;

    /**
     * Every callback shares this stream and puts and closes entries one at a time, so a file's
     * entry must be closed before the next call adds another.
     */
    private ZipOutputStream zos;
    private File src;
    private Locker<File> locker;
    private ConflictHandler conflictHandler;

    private ArrayList<StartListener> startListeners;
    private ArrayList<CompleteListener> completeListeners;
    private ArrayList<ProgressUpdateListener> progressUpdateListeners;

    public ZipFileVisitor(
            ZipOutputStream zos,
            File src,
            Locker<File> locker,
            ConflictHandler conflictHandler,
            ArrayList<StartListener> startListeners,
            ArrayList<CompleteListener> completeListeners,
            ArrayList<ProgressUpdateListener> progressUpdateListeners) {

        this.zos = zos;
        this.src = src;
        this.locker = locker;
        this.conflictHandler = conflictHandler;
        this.startListeners = startListeners;
        this.completeListeners = completeListeners;
        this.progressUpdateListeners = progressUpdateListeners;
    }

    @Override
    public FileVisitResult preVisitDirectory(File file) throws IOException {

        if (isCancelled()) {
            return FileVisitResult.TERMINATE;
        }

        started(file);

        // Add directory to a zipped folder
        FileVisitResult result = runConflictableCode(
                new FileLockCallable(file, locker, this, conflictHandler)
        );

        // FileWalker returns at once for anything but CONTINUE from preVisitDirectory, so neither
        // the children nor postVisitDirectory run, and handleReturn must unlock and count the
        // whole directory here.
        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        // Cuts src's absolute path and the separator after it, then appends a slash to mark a
        // directory entry: src /data/a and file /data/a/b/c give "b/c/".
        ZipEntry entry = new ZipEntry(
                file.getAbsolutePath().substring(src.getAbsolutePath().length() + 1) + "/"
        );

        zos.putNextEntry(entry);
        zos.closeEntry();

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(File file) throws IOException {

        if (isCancelled()) {
            return FileVisitResult.TERMINATE;
        }

        started(file);

        // Lock
        FileVisitResult result = runConflictableCode(
                new FileLockCallable(file, locker, this, conflictHandler)
        );

        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        // The name is the path below src, so /data/a/b/x.txt under /data/a gives b/x.txt. The
        // entry is opened before the input stream.
        ZipEntry ze = new ZipEntry(file.toString().substring(src.getAbsolutePath().length() + 1));
        zos.putNextEntry(ze);

        // Open InputStream
        OpenInputStreamCallable callable =
                new OpenInputStreamCallable(file, conflictHandler, this);
        result = runConflictableCode(callable);

        if (shouldReturn(result)) {
            return handleReturn(file, result);
        }

        FileInputStream fileInputStream = callable.getInputStream();

        // Begin stream
        result = runConflictableCode(new StreamRWCallable(
                fileInputStream,
                zos,
                file,
                progressUpdateListeners,
                conflictHandler,
                this
        ));

        if (shouldReturn(result)) {
            // The copy ended early, so the input stream is closed here before handleReturn unlocks
            // and counts the file.
            NanoHTTPD.safeClose(fileInputStream);
            return handleReturn(file, result);
        }

        // The finally closes the input stream even if closing the entry throws.
        try {
            zos.closeEntry();
        } finally {
            NanoHTTPD.safeClose(fileInputStream);
        }

        locker.unlock(file);
        // Counts one file with its full length once its bytes are in the archive.
        completed(new FileCounterResult(file.length(), 1));

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(File file, IOException e) throws IOException {

        // Releases the lock from preVisitDirectory before the cancel check, so a cancelled walk
        // still unlocks it. The directory counts as one item of zero bytes, and the IOException
        // argument is not rethrown.
        locker.unlock(file);
        completed(new FileCounterResult(0L, 1));

        if (isCancelled()) {
            return FileVisitResult.TERMINATE;
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Unlocks and reports the item, then returns result unchanged. A directory is reported with
     * the totals FileCounter finds under it, so the files that were skipped still count toward
     * completion.
     */
    private FileVisitResult handleReturn(File file, FileVisitResult result) {
        locker.unlock(file);

        FileCounterResult update;
        if (file.isDirectory()) {
            FileCounter counter = new FileCounter(Arrays.asList(file));
            update = counter.countFiles(true);
        }
        else{
            update = new FileCounterResult(file.length(), 1);
        }

        completed(update);

        return result;
    }

    @Override
    public boolean canSkipNotLockable() {
        // Skipping files that can't be locked is not supported,
        // so the user is always prompted.
        return false;
    }

    @Override
    public boolean canSkipAllNotFound() {
        return skipNotFound;
    }

    @Override
    public void skipAllNotFound() {
        skipNotFound = true;
    }

    private void started(File file){
        for (StartListener listener : startListeners) {
            listener.startedNewFile(file);
        }
    }

    private void completed(FileCounterResult completionInfo){
        for (CompleteListener listener : completeListeners) {
            listener.done(completionInfo);
        }
    }

    @Override
    public boolean canSkipAllRWProblems() {
        return skipRWProblems;
    }

    @Override
    public void skipAllRWProblems() {
        skipRWProblems = true;
    }

    @Override
    public void skipNotLockable() {
        // See note in canSkipNotLockable()
    }
}
