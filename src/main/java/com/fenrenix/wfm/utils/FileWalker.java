package com.fenrenix.wfm.utils;

import com.fenrenix.wfm.tasks.interfaces.Cancelable;

import java.io.File;
import java.io.IOException;

/**
 * A class that represents a basic depth-first walk, visiting every node
 * and delegating node cases to the {@link FileVisitor} supplied via the
 * {@link #walkTree(File, FileVisitor)} method.
 * */
public class FileWalker implements Cancelable {

    private volatile boolean isCancelled = false;

    public void cancel() {
        isCancelled = true;
    }

    /**
     * A non-directory is visited directly. A directory's children are listed first, so an
     * unlistable directory throws before preVisitDirectory runs.
     */
    public FileVisitResult walkTree(File fileToWalk,
                                    FileVisitor visitor) throws IOException {

        if (isCancelled){
            return FileVisitResult.TERMINATE;
        }

        FileVisitResult result = FileVisitResult.CONTINUE;

        // Return early with a file visit if not a directory
        if (!fileToWalk.isDirectory()) {
            return visitor.visitFile(fileToWalk);
        } 

        File[] subfiles = fileToWalk.listFiles();
        if (subfiles == null) {
            throw new IOException("Can't list " + fileToWalk.getAbsolutePath());
        }
        result = visitor.preVisitDirectory(fileToWalk);

        // Any result other than CONTINUE, including SKIP_SUBTREE, skips both the children and
        // postVisitDirectory and is passed to the caller.
        if (result != FileVisitResult.CONTINUE){
            return result;
        }

        boolean isBreak = false;

        // Visit subfiles of directory
        for (int i=0; i < subfiles.length && !isBreak && !isCancelled; i++){

            final File file = subfiles[i];

            if (!file.isDirectory()) {

                result = visitor.visitFile(file);

                // Only TERMINATE and SKIP_SIBLINGS change the loop. SKIP_SUBTREE from a child acts
                // like CONTINUE.
                switch (result) {
                    case TERMINATE:     return FileVisitResult.TERMINATE;
                    case SKIP_SIBLINGS: isBreak = true;
                }
            }
            else{
                result = walkTree(file, visitor);

                switch (result) {
                    case TERMINATE:     return FileVisitResult.TERMINATE;
                    case SKIP_SIBLINGS: isBreak = true;
                }
            }
        }

        // cancel() may come from another thread, which is why the flag is volatile. Once
        // cancellation is seen, postVisitDirectory is not called.
        if (isCancelled){
            return FileVisitResult.TERMINATE;
        }

        return visitor.postVisitDirectory(fileToWalk, null);
    }
}
