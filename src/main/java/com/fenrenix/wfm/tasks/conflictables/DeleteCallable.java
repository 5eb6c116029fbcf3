/*
 * Deletes one file, for code that calls it repeatedly while it returns RETRY. A successful delete
 * gives CONTINUE. On failure, if the configurator already records skip-all, it returns SKIP_ALL
 * without asking. Otherwise it hands a SAFConflict or CantDeleteConflict to the conflict handler
 * and returns that answer. SKIP_ALL and CANCEL answers are also stored in the configurator, so
 * later calls and the task see them.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.CantDeleteConflict;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;

import java.io.File;
import java.util.concurrent.Callable;

public class DeleteCallable implements Callable<Conflict.Result> {
    private File file;
    private Configurator configurator;
    private SAFConflict.Configurator safConfigurator;
    private ConflictHandler conflictHandler;

    public DeleteCallable(File file, Configurator configurator, SAFConflict.Configurator safConfigurator,
                          ConflictHandler conflictHandler) {
        this.file = file;
        this.configurator = configurator;
        this.safConfigurator = safConfigurator;
        this.conflictHandler = conflictHandler;
    }

    @Override
    public Conflict.Result call() throws Exception {

        if(file.delete())
            return Conflict.Result.CONTINUE;

        // Once skip-all is recorded, every later failure returns SKIP_ALL at once, without asking
        // the handler again.
        if(configurator.canSkipDeletingProblems())
            return Conflict.Result.SKIP_ALL;

        final Conflict.Result result;
        if(safConfigurator.isSAF(file)) {
            result = conflictHandler.handle(new SAFConflict(file, safConfigurator));
        }
        else {
            result = conflictHandler.handle(new CantDeleteConflict(file));
        }

        // Stored so that later DeleteCallables sharing this configurator see the skip-all choice.
        if(result == Conflict.Result.SKIP_ALL)
            configurator.skipDeletingProblems();
        else if(result == Conflict.Result.CANCEL)
            configurator.cancel();

        return result;
    }

    /**
     * Shared state for all deletes of one task: a cancel flag and a skip-all flag for failed
     * deletes.
     */
    public interface Configurator {
        void cancel();
        boolean canSkipDeletingProblems();
        void skipDeletingProblems();
    }
}
