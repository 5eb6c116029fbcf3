/*
 * Answers SAF conflict queries by passing each file to the EnvironmentInformer.
 */
package com.fenrenix.wfm.utils;

import com.fenrenix.wfm.interfaces.environment.EnvironmentInformer;
import com.fenrenix.wfm.interfaces.environment.Notifier;
import com.fenrenix.wfm.tasks.conflicts.SAFConflict;

import java.io.File;

public class SAFNotifier implements SAFConflict.Configurator {

    private EnvironmentInformer environmentInformer;

    public SAFNotifier(Notifier notifier, EnvironmentInformer environmentInformer){
        this.environmentInformer = environmentInformer;
    }

    @Override
    public boolean isSAF(File file) {
        // Returns whatever the informer reports for the file, with no caching, so each query
        // reaches the informer.
        return environmentInformer.isSAF(file);
    }
}
