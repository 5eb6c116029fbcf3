package com.fenrenix.wfm.tasks.interfaces;

import java.io.File;

/**
 * A listener that will be notified when an action has started on a new file.
 * */
public interface StartListener {
    /**
     * Both visitors call this before they try to lock the item.
     */
    void startedNewFile(File file);
}
