/*
 * Creates a directory along with any missing parents and, when that fails, asks the conflict
 * handler what to do. Failures at a path the SAF configurator recognises are raised as
 * SAFConflict, which carries that configurator; all other failures are raised as
 * CantMakeDirsConflict. Skip-all and cancel answers are pushed into the Configurator so that later
 * calls see them.
 */
package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.ConflictHandler;
import com.fenrenix.wfm.tasks.conflicts.CantMakeDirsConflict;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;
import com.esotericsoftware.minlog.Log;

import java.io.File;
import java.util.concurrent.Callable;

public class MkdirsCallable implements Callable<Conflict.Result> {
    private File dir;
    private ConflictHandler conflictHandler;
    private Configurator configurator;
    private SAFConflict.Configurator safConfigurator;

    public MkdirsCallable(File dir, ConflictHandler conflictHandler, Configurator configurator,
                          SAFConflict.Configurator safConfigurator) {
        this.dir = dir;
        this.conflictHandler = conflictHandler;
        this.configurator = configurator;
        this.safConfigurator = safConfigurator;
    }

    @Override
    public Conflict.Result call() throws Exception {

        // Only a true return from mkdirs counts as success here.
        if(dir.mkdirs()) {
            Log.debug("Dir: " + dir.getAbsolutePath() + " has been created");
            return Conflict.Result.CONTINUE;
        }

        // Checked before the SAF test, so once skip-all is set, no conflict of either kind is
        // raised.
        if(configurator.canSkipDirMakingProblem())
            return Conflict.Result.SKIP_ALL;

        final Conflict.Result result;
        if(safConfigurator.isSAF(dir)) {
            result = conflictHandler.handle(new SAFConflict(dir, safConfigurator));
        }
        else {
            result = conflictHandler.handle(new CantMakeDirsConflict(dir));
        }

        // Other answers are returned unchanged without touching the configurator.
        if(result == Conflict.Result.SKIP_ALL)
            configurator.skipDirMakingProblem();
        else if(result == Conflict.Result.CANCEL)
            configurator.cancel();

        return result;
    }

    public interface Configurator {
        void cancel();
        void skipDirMakingProblem();
        boolean canSkipDirMakingProblem();
    }
}
