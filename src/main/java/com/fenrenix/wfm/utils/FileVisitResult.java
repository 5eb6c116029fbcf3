package com.fenrenix.wfm.utils;

/**
 * The result type from a {@link FileVisitor}.
 */
public enum FileVisitResult {
    /**
     * Continue.
     */
    CONTINUE,

    /**
     * Terminate.
     */
    TERMINATE,

    /**
     * Continue without visiting the entries in this directory.
     */
    SKIP_SUBTREE,
    /**
     * Continue without visiting the siblings of this file or directory.
     */
    SKIP_SIBLINGS
}
