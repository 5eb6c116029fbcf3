/*
 * A Conflict of type stream_rw; its dialog texts use that key.
 */
package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

public class StreamRWConflict extends Conflict {

    public StreamRWConflict(File file) {
        super("stream_rw", file);
    }
}
