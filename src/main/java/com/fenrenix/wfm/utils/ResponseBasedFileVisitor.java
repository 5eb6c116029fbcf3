/*
 * Gives file visitors a shared ConflictableRunner for steps that may need conflict handling, and a
 * test for which results should end the current visit.
 */
package com.fenrenix.wfm.utils;

import com.fenrenix.wfm.tasks.conflictables.ConflictableRunner;
import com.fenrenix.wfm.tasks.conflicts.Conflict;

import java.util.concurrent.Callable;

public abstract class ResponseBasedFileVisitor extends SimpleFileVisitor {

    private ConflictableRunner conflictableRunner = new ConflictableRunner();

    /**
     * Runs code that will be resolved if a problem is encountered.
     * */
    protected FileVisitResult runConflictableCode(Callable<Conflict.Result> instruction){
        return conflictableRunner.runConflictableCode(instruction);
    }

    protected boolean shouldReturn(FileVisitResult result){

        // CONTINUE and SKIP_SIBLINGS give false, so the visit goes on.
        return result == FileVisitResult.TERMINATE || result == FileVisitResult.SKIP_SUBTREE;
    }
}
