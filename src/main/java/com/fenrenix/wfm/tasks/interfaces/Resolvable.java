package com.fenrenix.wfm.tasks.interfaces;

import com.fenrenix.wfm.tasks.conflicts.Conflict;

/**
 * Takes the chosen action and any text input that the action needs.
 */
public interface Resolvable {

    /**
     * Applies the input to resolve the conflict.
     * */
    Conflict.Result resolve(Conflict.Action action, String input);
}
