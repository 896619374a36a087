/*
 * Blocking deque of download runnables in which the add, offer and put paths first prune surplus
 * queued tasks sharing the new task's tag, then place priority QueuedTasks at the head and
 * everything else at the tail. The take and poll paths wait on pauseLock while the paused flag is
 * set before reading from the deque.
 */
package h5adapter.callback;

import android.text.TextUtils;

import com.tormerio.commons.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DownloadQueue extends LinkedBlockingDeque {

    private volatile boolean paused = false;
    private final Object pauseLock = new Object();

    /**
     * The standard queue calls below are redirected to the task-aware methods; each casts its
     * argument to Runnable, so other element types fail with ClassCastException.
     */
    @Override
    public boolean add(Object o) {
        return addTask((Runnable) o);
    }

    @Override
    public boolean offer(Object o) {
        return offerTask((Runnable) o);
    }

    @Override
    public boolean offer(Object o, long timeout, TimeUnit unit) throws InterruptedException {
        return offerTaskTimed((Runnable) o, timeout, unit);
    }

    @Override
    public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        return pollTask(timeout, unit);
    }

    @Override
    public void put(Object o) throws InterruptedException {
        putTask((Runnable) o);
    }

    @Override
    public Object take() throws InterruptedException {
        return takeTask();
    }

    public boolean offerTask(Runnable task) {
        removeDuplicateTasks(task);
        if (isPriorityTask(task)) {
            return super.offerFirst(task);
        } else {
            return super.offer(task);
        }
    }

    /**
     * Follows the same path as offerTask, using the non-blocking offer calls.
     */
    public boolean offerTaskTimed(Runnable task, long timeout, TimeUnit unit) throws InterruptedException {
        removeDuplicateTasks(task);
        if (isPriorityTask(task)) {
            return super.offerFirst(task);
        } else {
            return super.offer(task);
        }
    }

    public boolean addTask(Runnable task) {
        removeDuplicateTasks(task);
        if (isPriorityTask(task)) {
            return super.offerFirst(task);
        } else {
            return super.offer(task);
        }
    }

    public void putTask(Runnable task) throws InterruptedException {
        removeDuplicateTasks(task);
        if (isPriorityTask(task)) {
            super.putFirst(task);
        } else {
            super.put(task);
        }
    }

    public Runnable pollTask(long timeout, TimeUnit unit) throws InterruptedException {
        // Waiting happens before the timed poll, so time spent paused is not counted against the
        // timeout.
        synchronized (pauseLock) {
            while (paused) pauseLock.wait();
        }
        return (Runnable) super.poll(timeout, unit);
    }

    public Runnable takeTask() throws InterruptedException {
        synchronized (pauseLock) {
            while (paused) pauseLock.wait();
        }
        return (Runnable) super.take();
    }

    /**
     * Only QueuedTasks flagged as priority jump to the front; plain Runnables always queue at the
     * tail.
     */
    private boolean isPriorityTask(Runnable runnable) {
        return (runnable instanceof DownloadManager.QueuedTask)
                && ((DownloadManager.QueuedTask) runnable).isPriority();
    }

    // Keeps only the first getMaxDuplicates() queued tasks sharing the new task's tag and removes the rest.
    private boolean removeDuplicateTasks(Runnable runnable) {
        // Plain Runnables and tasks that opt out of deduplication leave the queue untouched.
        if (!(runnable instanceof DownloadManager.QueuedTask)) {
            return false;
        }

        DownloadManager.QueuedTask task = (DownloadManager.QueuedTask) runnable;
        if (!task.shouldRemoveDuplicates()) {
            return false;
        }

        // Runs before the new task is inserted and counts matches from the head, so up to max
        // earlier matches survive and the new one joins them; with max 2 and three queued tasks
        // tagged "a", the third is removed and the queue ends with three "a" tasks.
        boolean removed = false;
        int max = task.getMaxDuplicates();
        String tag = task.getTag();
        int count = 0;
        Iterator<Runnable> iterator = iterator();
        while (iterator.hasNext()) {
            Runnable r = iterator.next();
            if (!(r instanceof DownloadManager.QueuedTask)) {
                continue;
            }

            DownloadManager.QueuedTask queuedTask = (DownloadManager.QueuedTask) r;
            // TextUtils.equals treats two null tags as equal, so untagged tasks are deduplicated
            // as one group.
            if (TextUtils.equals(queuedTask.getTag(), tag)) {
                if (count < max) {
                    count++;
                } else {
                    iterator.remove();
                    Logger.debug("Downloader", "Remove: " + tag);
                    removed = true;
                }
            }
        }
        return removed;
    }
}
