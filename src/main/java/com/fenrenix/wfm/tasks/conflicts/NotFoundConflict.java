/*
 * A Conflict of type not_found; its dialog texts use that key.
 */
package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

public class NotFoundConflict extends Conflict {

    public NotFoundConflict(File file) {
        super("not_found", file);
    }
}
