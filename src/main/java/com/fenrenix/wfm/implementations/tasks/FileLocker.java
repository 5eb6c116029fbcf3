package com.fenrenix.wfm.implementations.tasks;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.conflicts.LockException;
import com.fenrenix.wfm.utils.PathSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple locking mechanism for file paths.
 */
public class FileLocker implements Locker<File> {

    /**
     * lockedPaths, lockOwners and ownerToPaths are kept in step, and all three are changed only
     * under lockObject.
     */
    private Set<String> lockedPaths = new HashSet<>(20);
    private Map<String, Thread> lockOwners = new HashMap<String, Thread>(20);
    private Map<Thread, Set<String>> ownerToPaths = new HashMap<Thread, Set<String>>();
    private Object lockObject = new Object();
    private PathSplitter splitter = new PathSplitter();

    /**
     * Attempt to lock a path. If the path or one of its parents is locked
     * by another thread, the lock cannot be gained.
     *
     * @param path path to lock
     * @throws LockException if another thread holds a lock on the path or a parent
     */
    @Override
    public void lock(File path) throws LockException {
        synchronized (lockObject) {
            Thread t = Thread.currentThread();

            //Check for locks in parent directories
            ArrayList<String> parts = splitter.split(path);
            // Builds each prefix of the path in turn, for example "/a", then "/a/b", then
            // "/a/b/c".
            StringBuilder builder = new StringBuilder(path.getAbsolutePath().length());

            for(String part : parts){
                builder.append('/').append(part);
                File f = new File(builder.toString());

                if(!isLocked(f))
                    continue;

                // a thread owns a parent lock, but it is not this
                Thread ownerThread = lockOwners.get(f.getAbsolutePath());
                // A lock held by the current thread on a parent does not block it. Only the split
                // prefixes are checked, so a child locked by another thread does not stop locking
                // its parent.
                if(ownerThread != null && ownerThread!= t)
                    throw new LockException(path);
            }

            String absolutePath = path.getAbsolutePath();
            lockedPaths.add(absolutePath);
            // Locking an already locked path again from the same thread just rewrites the same
            // owner.
            lockOwners.put(absolutePath,t);

            Set<String> ownedPaths = ownerToPaths.get(t);
            if(ownedPaths == null){
                ownedPaths = new HashSet<>();
                ownerToPaths.put(t, ownedPaths);
            }

            ownedPaths.add(absolutePath);
        }
    }


    /**
     * @return true if the path is locked.
     */
    public boolean isLocked(File f){
        // Compares absolute path strings only, so two spellings of one file count as different
        // paths.
        return lockedPaths.contains(f.getAbsolutePath());
    }


    /**
     * Unlock a path locked by the current thread.
     */
    @Override
    public synchronized boolean unlock(File path) {

        synchronized (lockObject) {
            String fullPath = path.getAbsolutePath();

            Thread ownerThread = lockOwners.get(fullPath);

            // Only the owning thread can unlock. Anyone else gets false.
            if (ownerThread == null || ownerThread != Thread.currentThread())
                return false;

            if(ownerThread == null)
                return true;

            lockOwners.remove(fullPath);
            ownerToPaths.get(Thread.currentThread()).remove(fullPath);

            // Returns whether the path was in the locked set.
            return lockedPaths.remove(fullPath);
        }
    }

}
