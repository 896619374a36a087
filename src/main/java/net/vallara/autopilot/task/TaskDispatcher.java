/*
 * Queues groups of duplicate tasks. waitList holds groups not yet started, and workList holds
 * running groups, at most maxWorking of them. enqueue merges a task into an existing group whose
 * first task it duplicates, which also makes it share that group's Job; otherwise it appends a new
 * group. dispatch then moves groups from the head of waitList into workList and starts their
 * tasks. Finished or cancelled tasks call remove, which drops emptied groups and defers a dispatch
 * to a later handler turn to refill free slots.
 */
package net.vallara.autopilot.task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.internal.DebugLog;

/**
 * 资源调度器
 */
public class TaskDispatcher {
    //从Down到Up顺序
    private List<List<Task>> waitList;
    //从Down到Up顺序
    private List<List<Task>> workList;
    //最多并发数
    private int maxWorking;
    private HandlerTimer timer;
    //是否自动启动enqueue后的资源
    private boolean autoStart;
    private boolean paused;
    /**
     * 构造一个资源管理器
     */
    public TaskDispatcher() {
        this(10);
    }

    /**
     * 构造一个资源管理器
     *
     * @param maxWorking 最大并发数
     */
    public TaskDispatcher(int maxWorking) {
        this(maxWorking, true);
    }

    /**
     * 构造一个资源管理器
     *
     * @param maxWorking 最大并发数
     * @param autoStart  自动启动Task
     */
    public TaskDispatcher(int maxWorking, boolean autoStart) {
        this.maxWorking = maxWorking;
        // The initial capacity is only a hint, and maxWorking is what caps the list in dispatch.
        this.workList = new ArrayList<List<Task>>(maxWorking);
        this.waitList = new ArrayList<List<Task>>();
        this.autoStart = autoStart;
    }

    /**
     * 将任务放入队列，尾部，若尾部已经存在重复任务则将其放入到重复任务组中
     *
     * @param task 需要放入的任务
     */
    public void enqueue(Task task) {
        enqueue(task, false);
    }

    /**
     * 将任务放入队列，尾部，若尾部已经存在重复任务则将其放入到重复任务组中
     *
     * @param task  需要放入的任务
     * @param front 是否放到等待队列的头部
     */
    public void enqueue(Task task, boolean front) {
        if (task == null)  {
            return;
        }
        // Set before merging so that detach can later remove the task from this dispatcher.
        task.dispatcher = this;

        // A duplicate of a running group has already joined that group and its Job, so it just
        // waits for the shared result and needs no start.
        if (findGroupIndex(task, workList) >= 0) {
            return;
        }

        int dupGroup = findGroupIndex(task, waitList);
        if (dupGroup < 0) {
            dupGroup = waitList.size();
            List<Task> group = new ArrayList<Task>();
            group.add(task);
            waitList.add(group);
        }
        // Moves the group to the head of the queue; for example, a group at index 3 becomes index
        // 0 and is the next one dispatched.
        if (front && dupGroup != 0) {
            List<Task> group = waitList.remove(dupGroup);
            waitList.add(0, group); //放到头部
        }

        DebugLog.debug("Wait List:" + waitList.size() + "  Work List:" + workList.size());
        autoDispatch();
    }

    // 自动启动调度
    private void autoDispatch() {
        if (autoStart) {
            dispatch();
        }
    }

    //开始在队列中执行
    protected void dispatch() {
        if (paused) {
            //没有开始不启动
            return;
        }

        // Example: with maxWorking 4, three running groups and five waiting, one group moves to
        // workList and two slots' worth of groups stay waiting.
        while (workList.size() < maxWorking && waitList.size() > 0) {
            List<Task> priGroup = waitList.get(0);
            waitList.remove(0);
            workList.add(priGroup);
            //启动任务
            for (Task task : new ArrayList<Task>(priGroup)) {
                task.start();
                DebugLog.debug("Start task:" + task);
            }
        }
        DebugLog.debug("Wait List:" + waitList.size() + "  Work List:" + workList.size());
    }

    private boolean removeTask(Task task, List<List<Task>> taskList) {
        boolean found = false;
        List<Task> containingList = null;
        for (List<Task> list : taskList) {
            if (list.contains(task)) {
                found = true;
                list.remove(task);
                containingList = list;
                break;
            }
        }
        // Emptied groups are dropped so that they stop counting toward maxWorking.
        if(found && containingList.isEmpty()) {
            taskList.remove(containingList);
        }
        return found;
    }

    private int findGroupIndex (Task task, List<List<Task>> taskList) {
        int groupIndex = -1;
        List<Task> containingList = null;
        for (int i = 0; i < taskList.size(); i++) {
            List<Task> list = taskList.get(i);
            if (list.isEmpty()) {
                continue;
            }
            Task first = list.get(0);
            // Only each group's first task is compared. A match also rejoins the task to that
            // group's Job and appends it to the group, so this lookup changes state.
            if (task.isDuplicateOf(first)) {
                //设置group为已存在的任务group
                task.setGroup(first.getGroup());
                containingList = list;
                groupIndex = i;
                break;
            }
        }
        if (containingList != null) {
            //添加到重复任务组
            containingList.add(task);
        }
        return groupIndex;
    }

    public void remove(Task task) {
        // A task sits in at most one list, so waitList is searched only on a miss.
        if (!this.removeTask(task, workList)) {
            this.removeTask(task, waitList);
        }

        if (workList.isEmpty() && waitList.isEmpty()) {
            DebugLog.debug("Task dispatcher becomes empty.");
        }

        //不急于调度
        if (timer != null) {
            timer.cancel();
        }
        // Cancelling the previous timer collapses several removes in one turn into a single
        // deferred dispatch.
        timer = new HandlerTimer();
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }

    public List<Task> findByTag(Object tag) {
        List<Task> tasks = new ArrayList<Task>();
        for (List<Task> list : workList) {
            for (Task task : list) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    tasks.add(task);
                }
            }
        }
        for (List<Task> list : waitList) {
            for (Task task : list) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    public void cancelByTag(Object tag) {
        // findByTag returns a new list, so cancellations that remove tasks from the groups do not
        // disturb this loop.
        for (Task task : findByTag(tag)) {
            task.cancel();
        }
    }
}
