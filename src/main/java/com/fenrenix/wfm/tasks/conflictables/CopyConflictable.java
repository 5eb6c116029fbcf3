/*
 * Copies one source file to one destination in three guarded steps, each wrapped in a callable and
 * run through the shared ConflictableRunner: open the source, open the destination, then stream
 * the bytes. After each step the runner's FileVisitResult is mapped into lastResult, with
 * SKIP_SUBTREE becoming SKIP and TERMINATE becoming CANCEL. A non-null lastResult stops the copy,
 * closes whatever streams are open and becomes the return value. The steps must run in this order
 * because the copy step needs both streams opened earlier.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.fenrenix.wfm.tasks.interfaces.ProgressUpdateListener;
import com.fenrenix.wfm.utils.FileVisitResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.nanohttpd.protocols.http.NanoHTTPD;

public class CopyConflictable implements Callable<Conflict.Result> {

    /**
     * One runner instance serves all three steps of every call.
     */
    private ConflictableRunner conflictableRunner = new ConflictableRunner();
    private ConflictHandler conflictHandler;

    private OpenInputStreamCallable.Configurator streamConfigurator;
    private StreamRWCallable.Configurator rwConfigurator;
    private SAFConflict.Configurator safConfigurator;
    /**
     * Outcome of the most recent step, where null means that step raised no stop. Each prepare
     * method resets it first, so a value left by an earlier step or call does not carry over.
     */
    private Conflict.Result lastResult = null;

    private ArrayList<ProgressUpdateListener> listeners;
    private File srcFile;
    private File destFile;

    public CopyConflictable(File srcFile, File destFile, ConflictHandler conflictHandler,
                            OpenInputStreamCallable.Configurator streamConfigurator,
                            SAFConflict.Configurator safConfigurator,
                            StreamRWCallable.Configurator rwConfigurator,
                            ArrayList<ProgressUpdateListener> listeners) {
        this.srcFile = srcFile;
        this.destFile = destFile;
        this.conflictHandler = conflictHandler;
        this.streamConfigurator = streamConfigurator;
        this.rwConfigurator = rwConfigurator;
        this.listeners = listeners;
        this.safConfigurator = safConfigurator;
    }

    @Override
    public Conflict.Result call() {

        // inputStream is null here when the source could not be opened.
        BufferedInputStream inputStream = prepareInputStream();
        if(lastResult != null) {
            NanoHTTPD.safeClose(inputStream);
            return lastResult;
        }

        // Reached only after a successful source step, so the input stream is closed on this early
        // return as well.
        FileOutputStream outputStream = prepareOutputStream();
        if(lastResult != null) {
            NanoHTTPD.safeClose(inputStream);
            NanoHTTPD.safeClose(outputStream);
            return lastResult;
        }

        // Listeners, the conflict handler and the read/write configurator go to the copy step,
        // which reports chunk sizes and raises its own read/write conflicts.
        StreamRWCallable callable = new StreamRWCallable(inputStream, outputStream, srcFile,
                listeners, conflictHandler, rwConfigurator);

        FileVisitResult result = conflictableRunner.runConflictableCode(callable);

        // Any other runner result leaves lastResult null, which falls through to CONTINUE.
        // lastResult is null on entry because the output check above would have returned
        // otherwise.
        switch(result) {
            case SKIP_SUBTREE:
                lastResult = Conflict.Result.SKIP;
                break;
            case TERMINATE:
                lastResult = Conflict.Result.CANCEL;
                break;
        }

        // Both streams are closed whatever the copy step returned, before the result is reported.
        NanoHTTPD.safeClose(inputStream);
        NanoHTTPD.safeClose(outputStream);

        if(lastResult != null)
            return lastResult;

        return Conflict.Result.CONTINUE;
    }

    /**
     * Opens the source as a FileInputStream and wraps it in a 16384-byte buffer. Returns null when
     * the open step produced no stream, leaving lastResult to say why.
     */
    private BufferedInputStream prepareInputStream() {
        lastResult = null;

        final OpenInputStreamCallable callable = new OpenInputStreamCallable(
                srcFile,
                conflictHandler,
                streamConfigurator
        );

        final FileVisitResult result = conflictableRunner.runConflictableCode(callable);

        switch(result) {
            case SKIP_SUBTREE:
                lastResult = Conflict.Result.SKIP;
                break;
            case TERMINATE:
                lastResult = Conflict.Result.CANCEL;
                break;
        }

        final FileInputStream inputStream = callable.getInputStream();
        if(inputStream == null)
            return null;
        else
            return new BufferedInputStream(inputStream,16384);
    }

    /**
     * Opens the destination for writing. The same streamConfigurator used for the source is passed
     * here, so its not-found skip-all setting covers both ends.
     */
    private FileOutputStream prepareOutputStream() {
        lastResult = null;

        final OpenOutputStreamCallable callable = new OpenOutputStreamCallable(
                destFile,
                conflictHandler,
                streamConfigurator,
                safConfigurator
        );

        final FileVisitResult result = conflictableRunner.runConflictableCode(callable);

        switch(result) {
            case SKIP_SUBTREE:
                lastResult = Conflict.Result.SKIP;
                break;
            case TERMINATE:
                lastResult = Conflict.Result.CANCEL;
                break;
        }

        return callable.getOutputStream();
    }
}
