package com.fenrenix.wfm.tasks.conflictables;

import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.utils.FileVisitResult;

import java.util.concurrent.Callable;

public class ConflictableRunner {

    /**
     * Runs code that will be resolved if a problem is encountered.
     * Code that throws ends the walk, as a cancel does.
     * */
    public FileVisitResult runConflictableCode(Callable<Conflict.Result> instruction){

        Conflict.Result result = Conflict.Result.RETRY;

        while (result == Conflict.Result.RETRY){
            
            try {
                result = instruction.call();
            } catch (Exception e) {
                e.printStackTrace();
                result = Conflict.Result.CANCEL;
            }
        }

        switch(result) {
            case CANCEL:
                return FileVisitResult.TERMINATE;
            case SKIP:
            case SKIP_ALL:
                return FileVisitResult.SKIP_SUBTREE;
            default:
                return FileVisitResult.CONTINUE;
        }
    }
}
