package com.fenrenix.wfm.interfaces.tasks;

import com.fenrenix.wfm.tasks.conflicts.LockException;

//This interface describes locking of some item in order to prevent executing conflict tasks
public interface Locker<T> {
	/**
	 * Takes the lock on key and throws LockException when it cannot.
	 */
	void lock(T key) throws LockException;
	boolean unlock(T key);
}
