package com.fenrenix.wfm.interfaces.tasks;

import com.fenrenix.wfm.tasks.building.Task;

//This interface describes manager of executing tasks
public interface TaskExecutor {
	/**
	 * Both calls are scoped to an owner and return an int result.
	 */
	int execute(Task task, String owner);
	int stop(int taskId, String owner);
}
