/*
 * Starts each task on its own thread and tracks it per user under an id from one counter shared by
 * all users, so a user and id find the task for stopping, status queries and conflict resolution.
 * Every public method is synchronized on the instance, guarding the counter and the nested maps. A
 * task stays tracked until it is stopped or a status query finds it done or cancelled.
 */
package com.fenrenix.wfm.implementations.tasks;

import com.fenrenix.wfm.interfaces.tasks.ConflictResolver;
import com.fenrenix.wfm.interfaces.tasks.TaskExecutor;
import com.fenrenix.wfm.interfaces.tasks.TaskInformer;
import com.fenrenix.wfm.response.TaskStatus;
import com.fenrenix.wfm.tasks.TaskProgress;
import com.fenrenix.wfm.tasks.building.Task;
import com.fenrenix.wfm.tasks.conflicts.Conflict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiTaskExecutor implements TaskExecutor, TaskInformer, ConflictResolver {

    /**
     * Incremented before use, so the first id is 1, and ids are never reused.
     */
    private int tasksCount = 0;
    private Map<String , Map<Integer,Task> > tasksContainer = new HashMap<>();

    @Override
    public synchronized int execute(Task task, String user) {
        getUserTasks(user).put(++tasksCount, task);
        Thread t = new Thread(task);
        t.start();

        return tasksCount;
    }

    @Override
    public synchronized int stop(int taskId, String user) {

        Map<Integer, Task > userTasks = getUserTasks(user);
        Task task = userTasks.get(taskId);
        if(task != null){
            task.cancel();
            userTasks.remove(taskId);
        }

        // Returns 1 whether or not the task existed.
        return 1;
    }

    private Map<Integer, Task > getUserTasks(String user){
        Map<Integer, Task > userTasks = tasksContainer.get(user);
        if(userTasks == null){
            userTasks = new HashMap<>();
            tasksContainer.put(user,userTasks);
        }
        return userTasks;
    }

    @Override
    public synchronized TaskStatus informAbout(int taskId, String user) {

        Map<Integer,Task>  userTasks = tasksContainer.get(user);
        if(userTasks ==null)
            return null;

        Task task = userTasks.get(taskId);
        if(task==null)
            return null;

        TaskProgress progress = task.getProgress();

        // A finished or cancelled task is reported once more and then dropped, so a later query
        // for its id returns null.
        if(progress.isDone() || task.isCancelled())
            userTasks.remove(taskId);

        return new TaskStatus(taskId, task.getStatus(), progress, task.getDescription());
    }

    @Override
    public synchronized TaskStatus[] runningTasks(String user) {
        Map<Integer,Task> userTasks = tasksContainer.get(user);
        if(userTasks == null)
            userTasks = new HashMap<>();

        Set<Integer> taskIds = userTasks.keySet();

        List<TaskStatus> tasks = new ArrayList<>();
        // Iterates over a copy because informAbout may remove entries from this same map during
        // the loop.
        for(Integer id : new ArrayList<>(taskIds)){
            tasks.add(informAbout(id,user));
        }

        return tasks.toArray( new TaskStatus[tasks.size()]);
    }

    @Override
    public synchronized void resolve(String user, int taskId, Conflict.Action action, String newName) {
        Task task = getUserTasks(user).get(taskId);

        if(task == null)
            return;

        task.resolve(action, newName);
    }

}
