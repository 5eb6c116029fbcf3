/*
 * Opens a FileInputStream on the source file and keeps it for the caller, who reads it through
 * getInputStream after call returns. A FileNotFoundException becomes a NotFoundConflict unless the
 * configurator already holds a skip-all choice, in which case SKIP_ALL is returned at once.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.NotFoundConflict;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

public class OpenInputStreamCallable implements Callable<Conflict.Result> {

    private File srcFile;
    /**
     * Stays null when opening failed, so the caller must check it before wrapping or reading it.
     */
    private FileInputStream srcInputStream = null;
    private ConflictHandler conflictHandler;
    private Configurator configurator;

    public OpenInputStreamCallable(File srcFile, ConflictHandler conflictHandler, Configurator configurator) {
        this.srcFile = srcFile;
        this.conflictHandler = conflictHandler;
        this.configurator = configurator;
    }

    @Override
    public Conflict.Result call() throws Exception {
        try {
            srcInputStream = new FileInputStream(srcFile);
        }
        catch (FileNotFoundException e) {
            if(configurator.canSkipAllNotFound())
                return Conflict.Result.SKIP_ALL;
            else {
                // SKIP_ALL is recorded so that later failures skip the prompt, and CANCEL goes to
                // configurator.cancel. Any other answer is returned as it is.
                Conflict.Result result = conflictHandler.handle(new NotFoundConflict(srcFile));
                if(result == Conflict.Result.SKIP_ALL)
                    configurator.skipAllNotFound();
                else if(result == Conflict.Result.CANCEL)
                    configurator.cancel();
                return result;
            }
        }
        return Conflict.Result.CONTINUE;
    }

    public FileInputStream getInputStream() {
        return srcInputStream;
    }

    /**
     * Also used by OpenOutputStreamCallable, so one instance can hold a single not-found skip-all
     * choice for both opens.
     */
    public interface Configurator {
        void cancel();
        void skipAllNotFound();
        boolean canSkipAllNotFound();
    }
}
