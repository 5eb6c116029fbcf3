package com.fenrenix.wfm.utils;

import java.io.File;
import java.io.IOException;

/**
 * Visitor interface to walk through a tree, including visiting
 * leaf and directory nodes.
 */
public interface FileVisitor {
    /**
     * Invoked when a directory is encountered.
     */
    public FileVisitResult preVisitDirectory(File file) throws IOException;

    /**
     * Invoked when a file is visited.
     */
    public FileVisitResult visitFile(File file) throws IOException;

    /**
     * Invoked for a directory after entries in the directory, and all of their
     * descendants, have been visited.
     *
     * @param file the directory
     * @param exc the {@code IOException} from the iteration of the
     * directory, or {@code null} if there was none
     */
    public FileVisitResult postVisitDirectory(File file, IOException exc) throws IOException;
}
