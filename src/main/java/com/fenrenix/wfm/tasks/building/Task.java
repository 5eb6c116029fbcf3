/*
 * Base for long-running file tasks, run synchronously through run, which calls onPrepare and then
 * onStart; subclasses extend these hooks after calling super so the status is set. A worker thread
 * that meets a conflict blocks in stickToConflict, polling volatile flags, until another thread
 * calls resolve or cancel, and the conflict's own resolve supplies the result handed back to the
 * worker. Subclasses get the listener lists by reference and hand them to the components that
 * report progress.
 */
package com.fenrenix.wfm.tasks.building;

import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.TaskProgress;
import com.fenrenix.wfm.tasks.conflicts.Conflict;
import com.fenrenix.wfm.tasks.interfaces.Cancelable;
import com.fenrenix.wfm.tasks.interfaces.CompleteListener;
import com.fenrenix.wfm.tasks.interfaces.ProgressUpdateListener;
import com.fenrenix.wfm.tasks.interfaces.Progressive;
import com.fenrenix.wfm.tasks.interfaces.SkipListener;
import com.fenrenix.wfm.tasks.interfaces.StartListener;

import java.util.ArrayList;

public abstract class Task implements Runnable, Progressive, Cancelable {

    /**
     * Set when a worker starts waiting and cleared by resolve; volatile because resolve and
     * getProgress run on threads other than the waiting one.
     */
    private volatile Conflict conflict = null;
    private volatile Conflict.Result actionAfterResolving;

    private volatile boolean isResolved = true;
    private volatile boolean isCancelled = false;

    private volatile TaskProgress.Status status = TaskProgress.Status.NOT_STARTED;

    /**
     * Milliseconds slept between checks while stuck to a conflict; the no-argument constructor
     * uses 200.
     */
    private long resolutionInterval;

    private ArrayList<CompleteListener> completeListeners = new ArrayList<>();
    private ArrayList<StartListener> fileEntranceListeners = new ArrayList<>();
    private ArrayList<ProgressUpdateListener> updateListeners = new ArrayList<>();
    private ArrayList<SkipListener> skipListeners = new ArrayList<>();

    public Task(long resolutionInterval){
        // Zero is rejected here because the wait loop would then spin without sleeping.
        if(resolutionInterval == 0)
            throw new IllegalArgumentException("Resolution interval should be positive");
        this.resolutionInterval = resolutionInterval;
    }

    public Task(){
        this(200);
    }

    /**
     * Суть в том, что конфликт не считается полностью выполненным, пока сама задача
     * не приступит к соответствующим действиям. Поэтому отсюда возвращается, как только с
     * конфликта сняты оковы
     * @param conflict информация о конфликте.
     * @return действие, которое должно произойти после решения
     * конфликта.
     */
    protected final Conflict.Result stickToConflict(Conflict conflict){
        this.conflict = conflict;
        isResolved = false;
        // Cancellation also ends the wait, so a cancelled task does not stay blocked here.
        while(!isResolved && !isCancelled){
            try {
                Thread.sleep(resolutionInterval);
            } catch (InterruptedException e) {
            }
        }
        // Cancellation wins even if a resolution arrived at the same time.
        if(isCancelled)
            return Conflict.Result.CANCEL;
        return actionAfterResolving;
    }

    public void resolve(Conflict.Action action, String description){
        // Throws when nothing is pending, so a second answer to the same conflict is rejected.
        if(!isInConflict() || isResolved)
            throw new IllegalStateException("Nothing to solve. The task is not stuck to conflict");

        actionAfterResolving = conflict.resolve(action, description);
        conflict = null;
        // Set last: the waiting thread reads actionAfterResolving only after seeing this volatile
        // write, so it gets the stored result.
        isResolved = true;
    }

    public void cancel(){
        // The flag is volatile, so a worker polling in stickToConflict or checking isCancelled
        // sees it on its next check.
        status = TaskProgress.Status.CANCELLING;
        isCancelled = true;
    }

    public final void addCompleteListener(CompleteListener listener){
        completeListeners.add(listener);
    }

    public final void addStartListener(StartListener listener){
        fileEntranceListeners.add(listener);
    }

    public final void addUpdateListener(ProgressUpdateListener listener){
        updateListeners.add(listener);
    }

    public final void addSkipListener(SkipListener listener){
        skipListeners.add(listener);
    }

    public ArrayList<SkipListener> getSkipListeners() {
        // The lists themselves are returned, not copies, so additions through them reach the same
        // listeners that the add methods fill.
        return skipListeners;
    }

    protected ArrayList<CompleteListener> getCompleteListeners() {
        return completeListeners;
    }

    protected ArrayList<StartListener> getFileEntranceListeners() {
        return fileEntranceListeners;
    }

    protected ArrayList<ProgressUpdateListener> getUpdateListeners() {
        return updateListeners;
    }

    public final boolean isCancelled(){
        return isCancelled;
    }

    protected final boolean isInConflict(){
        return conflict!=null;
    }

    protected final Conflict.ConflictInfo getConflictInfo(){
        return new Conflict.ConflictInfo(conflict);
    }

    public TaskProgress.Status getStatus() {
        return status;
    }

    public void onPrepare(){
        status = TaskProgress.Status.PREPARING;
    }

    public void onStart(){
        status = TaskProgress.Status.IN_PROGRESS;
    }

    /**
     * Runs on the caller's thread and returns only when onStart does.
     */
    public void run(){
        onPrepare();
        onStart();
    }

    public abstract Description getDescription();
}
