/*
 * Tries to lock one file through the Locker and turns a LockException into a lock conflict that
 * the handler decides on. A skip-all choice remembered in the Configurator short-circuits the
 * handler, so later files that cannot be locked are skipped without asking.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.LockConflict;
import com.fenrenix.wfm.tasks.conflicts.LockException;

import java.io.File;
import java.util.concurrent.Callable;

public class FileLockCallable implements Callable<Conflict.Result> {

    private File file;
    private Locker<File> fileLocker;
    private Configurator configurator;
    private ConflictHandler conflictHandler;

    public FileLockCallable(File file, Locker<File> fileLocker,
                            Configurator configurator, ConflictHandler conflictHandler) {
        this.file = file;
        this.fileLocker = fileLocker;
        this.configurator = configurator;
        this.conflictHandler = conflictHandler;
    }

    @Override
    public Conflict.Result call() throws Exception {

        try {
            fileLocker.lock(file);
        }
        catch (LockException e){
            // Once skip-all has been chosen, every further lock failure returns SKIP_ALL without a
            // prompt.
            if(configurator.canSkipNotLockable())
                return Conflict.Result.SKIP_ALL;
            else {
                // The conflict reports the file carried by the exception, not the file field.
                File conflictedFile = e.getConflictedFile();
                Conflict.Result result = conflictHandler.handle(new LockConflict(conflictedFile));
                // SKIP_ALL and CANCEL are stored in the configurator for later calls. Other
                // answers, such as SKIP or CONTINUE, are only returned.
                if(result == Conflict.Result.SKIP_ALL)
                    configurator.skipNotLockable();
                else if(result == Conflict.Result.CANCEL)
                    configurator.cancel();
                return result;
            }
        }

        return Conflict.Result.CONTINUE;
    }

    /**
     * Holds state shared across lock attempts: a cancel flag and a skip-all switch that
     * canSkipNotLockable reads.
     */
    public interface Configurator {
        void cancel();
        void skipNotLockable();
        boolean canSkipNotLockable();
    }
}
