/*
 * Base class for shared work that one or more Tasks attach to. start runs execute at most once,
 * moving the state from INIT to RUNNING. Subclasses report through onSuccess or onFailure, which
 * record the state and schedule a HandlerTimer that notifies a snapshot of the attached tasks on a
 * later handler turn. A non-null timer blocks further scheduling, so only the first reported
 * outcome reaches the tasks. When the last task leaves, the job cancels itself.
 */
package net.vallara.autopilot.task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.internal.ErrorResult;

public abstract class Job
{
    private final List<Task> tasks = new ArrayList<Task>();
    protected TaskState state = TaskState.INIT;
    protected boolean done = false;
    protected HandlerTimer timer;
    protected TaskState getState() {
        return state;
    }

    protected final void start() {
        if (this.state != TaskState.INIT){
            return;
        }
        this.state = TaskState.RUNNING;
        execute();
    }

    protected void cancel() {
        this.state = TaskState.CANCELED;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void removeTask(Task task) {
        tasks.remove(task);
        if (tasks != null && tasks.isEmpty()) {
            // For example, when every attached ResourceTask is cancelled, the DownloadTask's
            // cancel stops its downloader.
            cancel();
        }

    }

    /**
     * 添加一个Task
     * @param task 要添加的任务
     */
    void addTask(Task task) {
        if (task != null && !tasks.contains(task)) {
            tasks.add(task);
        }
    }

    protected abstract void execute();


    protected void onSuccess() {
        done = true;
        this.state = TaskState.SUCCESS;
        // A later onSuccess after a failure only changes the state, because the timer already
        // exists and no new notification is sent.
        if (timer == null) {
            timer = new HandlerTimer();
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Iterates over a copy, because each task's onSuccess detaches it and removes
                    // it from tasks.
                    List<Task> listeners = new ArrayList<Task>(tasks);
                    for (Task task : listeners) {
                        if (task != null) {
                            task.onSuccess();
                        }
                    }
                }
            });
        }
    }

    protected void onFailure(final ErrorResult error) {
        this.state = TaskState.FAILED;
        if (timer == null) {
            timer = new HandlerTimer();
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    List<Task> listeners = new ArrayList<Task>(tasks);
                    for (Task task : listeners) {
                        if (task != null) {
                            task.onFailure(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Progress is delivered inline on the caller's thread, with no timer.
     */
    protected void onProgress(float progress) {
        List<Task> listeners = new ArrayList<Task>(tasks);
        for (Task listener : listeners) {
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }


}
