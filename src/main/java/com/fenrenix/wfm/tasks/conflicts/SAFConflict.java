package com.fenrenix.wfm.tasks.conflicts;

import java.io.File;

/**
 * The file is on a storage written through the Storage Access Framework
 * and could not be written.
 */
public class SAFConflict extends Conflict {

    private Configurator configurator;

    public SAFConflict(File file, Configurator configurator) {
        super("saf", file);
        this.configurator = configurator;
    }

    public interface Configurator {
        boolean isSAF(File file);
    }
}
