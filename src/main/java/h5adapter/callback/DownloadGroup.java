/*
 * Bundle of download records sharing one progress listener and group-level settings such as
 * priority, url and foreground or silent mode, with a counter tracking how many records have
 * finished.
 */
package h5adapter.callback;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadGroup {
    List<DownloadManager.DownloadRecord> tasks;
    protected DownloadManager.ProgressListener listener;
    /**
     * Atomic so concurrent incrementCompleted calls never lose a count; with 3 tasks, the third
     * call returns 3 and isAllCompleted turns true.
     */
    private AtomicInteger completedCount = new AtomicInteger();
    private boolean ready;
    private boolean stopped;
    private boolean foreground;
    private boolean silent;
    private int priority;
    private String url;
    private String name;

    DownloadGroup() {
    }

    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    public List<DownloadManager.DownloadRecord> getTasks() {
        return tasks;
    }

    DownloadManager.ProgressListener getListener() {
        return listener;
    }

    int incrementCompleted() {
        return completedCount.incrementAndGet();
    }

    boolean isAllCompleted() {
        return completedCount.get() == tasks.size();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getName() {
        return name;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isSilent() {
        return silent;
    }

    public int getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }


}
