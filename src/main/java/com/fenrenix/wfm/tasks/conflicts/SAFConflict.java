package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

/**
 * The file is on a storage written through the Storage Access Framework
 * and could not be written.
 */
public class SAFConflict extends Conflict {

    public SAFConflict(File file, Configurator configurator) {
        super("saf", file);
    }

    public interface Configurator {
        boolean isSAF(File file);
    }
}
