/*
 * A Conflict of type cant_make_dirs; its dialog texts use that key.
 */
package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

public class CantMakeDirsConflict extends Conflict {

    public CantMakeDirsConflict(File file) {
        super("cant_make_dirs", file);
    }
}
