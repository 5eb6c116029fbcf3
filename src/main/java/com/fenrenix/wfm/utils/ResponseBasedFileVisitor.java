package com.fenrenix.wfm.utils;

import com.fenrenix.wfm.tasks.conflicts.Conflict;

import java.util.concurrent.Callable;

public abstract class ResponseBasedFileVisitor extends SimpleFileVisitor {

    /**
     * Runs code that will be resolved if a problem is encountered.
     * */
    protected FileVisitResult runConflictableCode(Callable<Conflict.Result> instruction){

        Conflict.Result result = Conflict.Result.RETRY;

        while (result == Conflict.Result.RETRY){
            
            try {
                result = instruction.call();
            } catch (Exception e) {
                e.printStackTrace();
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

    protected boolean shouldReturn(FileVisitResult result){

        return result == FileVisitResult.TERMINATE || result == FileVisitResult.SKIP_SUBTREE;
    }
}
