package com.fenrenix.wfm.interfaces.tasks;

import com.fenrenix.wfm.response.TaskStatus;

//This interface describes some kind of API. It can inform about task statuses
public interface TaskInformer {
	/**
	 * Status queries are scoped to owner; runningTasks returns an array.
	 */
	TaskStatus informAbout(int taskId, String owner);
	TaskStatus[] runningTasks(String owner);
}
