/*
 * A Conflict of type cant_delete, raised when a delete fails.
 */
package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

public class CantDeleteConflict extends Conflict {

    public CantDeleteConflict(File file) {
        super("cant_delete", file);
    }
}
