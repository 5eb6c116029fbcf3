/*
 * A Conflict of type lock; its dialog texts use that key.
 */
package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

public class LockConflict extends Conflict {

    public LockConflict(File file) {
        super("lock", file);
    }
}
