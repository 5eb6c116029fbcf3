/*
 * Copies all bytes from an input stream to an output stream in 8192-byte chunks and tells each
 * progress listener the size of every chunk written. The loop stops at end of stream, on thread
 * interruption, or when the configurator reports cancellation, and the last two both yield CANCEL.
 * An IOException from reading or writing becomes a StreamRWConflict for the input file unless a
 * skip-all choice is already held. The streams are neither opened nor closed here.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.StreamRWConflict;
import com.fenrenix.wfm.tasks.interfaces.ProgressUpdateListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class StreamRWCallable implements Callable<Conflict.Result> {
    private ArrayList<ProgressUpdateListener> listeners;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ConflictHandler conflictHandler;
    private Configurator configurator;
    /**
     * Used only to name the file in a read/write conflict.
     */
    private File inputFile;

    public StreamRWCallable(InputStream inputStream, OutputStream outputStream, File inputFile,
                            ArrayList<ProgressUpdateListener> listeners,
                            ConflictHandler conflictHandler, Configurator configurator) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.listeners = listeners;
        this.conflictHandler = conflictHandler;
        this.configurator = configurator;
        this.inputFile = inputFile;
    }

    @Override
    public Conflict.Result call() throws Exception {
        final byte[] buffer = new byte[8192];
        try {
            int size;
            // The read happens before the interrupt and cancel tests, so a chunk read at the
            // moment of cancellation is dropped without being written.
            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1 &&
                    !Thread.currentThread().isInterrupted() && !configurator.isCancelled()) {
                outputStream.write(buffer, 0, size);

                // Listeners get per-chunk byte counts, not running totals. A 20000-byte file read
                // in full chunks would report 8192, 8192 and 3616.
                for (ProgressUpdateListener listener : listeners) {
                    listener.currentFileUpdate(size);
                }
            }
            // Checked again after the loop because the loop also ends normally at end of stream.
            // An interrupt or cancel seen here returns CANCEL even if the last read reached the
            // end.
            if (Thread.currentThread().isInterrupted() || configurator.isCancelled())
                return Conflict.Result.CANCEL;
        }
        catch (IOException e) {
            // Bytes written before the failure stay in the output. The skip-all flag only decides
            // whether the handler is asked.
            if(configurator.canSkipAllRWProblems())
                return Conflict.Result.SKIP_ALL;
            else {
                Conflict.Result result = conflictHandler.handle(new StreamRWConflict(inputFile));
                if(result == Conflict.Result.SKIP_ALL)
                    configurator.skipAllRWProblems();
                else if(result == Conflict.Result.CANCEL)
                    configurator.cancel();
                return result;
            }
        }

        return Conflict.Result.CONTINUE;
    }

    /**
     * isCancelled is polled on every chunk, so a cancel recorded through this configurator stops
     * the copy at the next chunk boundary.
     */
    public interface Configurator {
        void cancel();
        boolean isCancelled();

        void skipAllRWProblems();
        boolean canSkipAllRWProblems();
    }
}
