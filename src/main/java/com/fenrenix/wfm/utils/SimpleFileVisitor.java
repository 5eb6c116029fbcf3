package com.fenrenix.wfm.utils;

import java.io.File;
import java.io.IOException;

/**
 * A simple visitor of files with default behavior for method implementation. 
 * Methods implemented are intended to be the most useful implementation for the most common format of walking a file tree.
 */
public abstract class SimpleFileVisitor implements FileVisitor {

    protected SimpleFileVisitor(){
        
    }
    /**
     * By default this rethrows any error from listing the directory, and throws
     * NullPointerException for a null directory before that.
     */
    @Override
    public FileVisitResult postVisitDirectory(File dir, IOException exc) throws IOException {
        requireNotNull(dir);
        if (exc != null)
            throw exc;
        return FileVisitResult.CONTINUE;
    }

    private void requireNotNull(Object o){
        if (o == null){
            throw new NullPointerException();
        }
    }
}
