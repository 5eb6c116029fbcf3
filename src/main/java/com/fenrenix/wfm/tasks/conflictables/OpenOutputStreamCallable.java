/*
 * Opens a FileOutputStream on the destination, which creates or truncates the file, and holds the
 * stream for getOutputStream. On FileNotFoundException it raises a conflict: SAFConflict when the
 * SAF configurator claims the path, otherwise NotFoundConflict. It reuses
 * OpenInputStreamCallable.Configurator for skip-all and cancel. When both opens share one
 * instance, a skip-all chosen for an unopenable source also suppresses the prompts here.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.NotFoundConflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public class OpenOutputStreamCallable implements Callable<Conflict.Result> {
    private File destFile;
    /**
     * Stays null until a call succeeds, and remains null after a failed one.
     */
    private FileOutputStream outputStream = null;
    private ConflictHandler conflictHandler;
    private OpenInputStreamCallable.Configurator configurator;
    private SAFConflict.Configurator safConfigurator;

    public OpenOutputStreamCallable(File destFile, ConflictHandler conflictHandler,
                                    OpenInputStreamCallable.Configurator configurator,
                                    SAFConflict.Configurator safConfigurator) {
        this.destFile = destFile;
        this.conflictHandler = conflictHandler;
        this.configurator = configurator;
        this.safConfigurator = safConfigurator;
    }

    @Override
    public Conflict.Result call() {
        try {
            outputStream = new FileOutputStream(destFile);
        }
        catch (FileNotFoundException e) {
            // Skip-all is tested before the SAF check, so once it is set, neither conflict type is
            // raised.
            if(configurator.canSkipAllNotFound())
                return Conflict.Result.SKIP_ALL;
            else {
                final Conflict.Result result;
                if(safConfigurator.isSAF(destFile)) {
                    result = conflictHandler.handle(new SAFConflict(destFile, safConfigurator));
                }
                else {
                    result = conflictHandler.handle(new NotFoundConflict(destFile));
                }
                // Only SKIP_ALL and CANCEL change the configurator. SKIP, CONTINUE and any other
                // answer pass straight back to the caller.
                if(result == Conflict.Result.SKIP_ALL)
                    configurator.skipAllNotFound();
                else if(result == Conflict.Result.CANCEL)
                    configurator.cancel();

                return result;
            }
        }
        return Conflict.Result.CONTINUE;
    }

    public FileOutputStream getOutputStream() {
        return outputStream;
    }
}
