package com.fenrenix.wfm.interfaces.tasks;

import com.fenrenix.wfm.tasks.conflicts.Conflict;

//This interface provides hail method to fix tasks conflict
public interface ConflictResolver {
	/**
	 * Settles the conflict of taskId for username using the given action and newName.
	 */
	void resolve(String username, int taskId, Conflict.Action action, String newName);
}
