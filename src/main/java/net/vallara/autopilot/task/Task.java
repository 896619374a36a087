/*
 * A dispatcher-managed handle on a Job that duplicate tasks may share. start moves the task out of
 * INIT and starts its group, and Job.start ignores repeat calls, so merged duplicates cause a
 * single execute. On success, failure or cancel, detach clears the listener, leaves the group,
 * removes the task from its dispatcher and cancels its timer.
 */
package net.vallara.autopilot.task;

import net.vallara.autopilot.internal.ErrorResult;

/**
 * 资源操作的基础类
 */
public abstract class Task
{
    TaskDispatcher dispatcher;
    protected Job group;
    protected TaskState state = TaskState.INIT;
    private Object tag;
    private TaskListener listener;
    private HandlerTimer timer;
    /**
     * The constructor registers the task with its group, so the group can notify it.
     */
    protected Task(Job group)
    {
        this.group = group;
        this.group.addTask(this);
    }


    protected Job getGroup()
    {
        return this.group;
    }
    /**
     * 设置任务执行回调
     * @param listener
     */
    public void setListener(TaskListener listener)
    {
        this.listener = listener;
    }

    /**
     * 开始执行
     */
    public void start()
    {
        if (this.state != TaskState.INIT){
            return;
        }
        this.state = TaskState.RUNNING;
        group.start();
    }

    private void detach(){
        this.listener = null;
        // If this was the group's last task, the group cancels itself here.
        group.removeTask(this);
        if (dispatcher != null) {
             // Null until the task is enqueued; removal also schedules a new dispatch to fill the
             // freed slot.
             dispatcher.remove(this);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 取消执行
     */
    public void cancel() {
        this.state = TaskState.CANCELED;
        detach();
    }

    /**
     * 设置任务Tag
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 获取任务tag
     *
     * @return tag
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * 判断是否为相同任务
     * @param otherTask
     * @return true表示相同
     */
    public boolean isDuplicateOf(Task otherTask) {
        return false;
    }

    //任务去重时若存在重复任务重新设置其分组并加入其中
    void setGroup (Job group) {
        this.group.removeTask(this);
        this.group = group;
        // Copying the group's state matters: joining a running group leaves this task RUNNING, so
        // a later start call does not start the group again.
        this.state = group.getState();
        this.group.addTask(this);
    }

    protected void onProgress(float progress) {
    }

    protected void onSuccess() {
        this.state = TaskState.SUCCESS;
        // The listener fires before detach, and detach nulls it, so a second outcome cannot reach
        // it.
        if (listener != null) {
            listener.onSuccess();
        }
        detach();//移除自己
    }

    protected void onFailure(ErrorResult error) {
        this.state = TaskState.FAILED;
        if (listener != null) {
            listener.onFailure(error);
        }
        detach();//移除自己
    }
}
