/*
 * Runs file downloads for a DownloadGroup on a two-thread pool whose queue is a DownloadQueue, so
 * the order of waiting tasks comes from their priority. download posts onStart, submits one task
 * per record, and each task fetches its file, counts itself done in the group, and reports
 * progress and completion. The group owns the shared completion counter; listener calls go through
 * a Handler or, without one, run on the calling or worker threads.
 */
package h5adapter.callback;

import android.os.Handler;

import com.tormerio.commons.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads each record of a DownloadGroup to its path on a pool fed by a DownloadQueue, and
 * reports through the group's ProgressListener.
 */
public class DownloadManager {
    private static final String TAG = "Downloader";
    private static DownloadManager instance;

    /**
     * A core and maximum size of two means at most two downloads run at once; the rest wait in the
     * queue.
     */
    @SuppressWarnings("unchecked")
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new DownloadQueue());

    public static class DownloadRecord {
        final String url;
        /**
         * The destination file path, which download also uses as the task tag.
         */
        final String path;

        public DownloadRecord(String url, String path) {
            this.url = url;
            this.path = path;
        }
    }

    public interface ProgressListener {
        void onStart();

        /** Percent of the group's records finished. */
        void onProgress(int progress);

        /** After each record: how many finished of the total, and whether this one succeeded. */
        void onComplete(int finished, int total, boolean success, DownloadRecord record);
    }

    /**
     * A task for the DownloadQueue: priority tasks run first, and a task with maxDuplicates >= 0
     * leaves only that many waiting tasks of its tag before it is queued.
     */
    public abstract static class QueuedTask implements Runnable {
        private final String tag;
        private final boolean priority;
        private final int maxDuplicates;

        public QueuedTask(String tag, boolean priority, int maxDuplicates) {
            this.tag = tag;
            this.priority = priority;
            this.maxDuplicates = maxDuplicates;
        }

        public boolean isPriority() {
            return priority;
        }

        public boolean shouldRemoveDuplicates() {
            // A negative maxDuplicates, such as the -1 download passes, turns duplicate removal
            // off.
            return maxDuplicates >= 0;
        }

        public int getMaxDuplicates() {
            return maxDuplicates;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Starts the group's downloads. The listener is called on the given handler's thread, or on
     * the download threads when it is null.
     */
    public void download(final DownloadGroup group, final Handler handler) {
        final ProgressListener listener = group.getListener();
        // Fixed when download starts; with no records only onStart is called, so the division
        // below never sees zero.
        final int total = group.getTasks().size();
        // Posted before any task is submitted, so with a handler it is queued ahead of every
        // progress call.
        notify(handler, new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        for (final DownloadRecord record : group.getTasks()) {
            // The record path is the tag and a group priority above zero marks the task as
            // priority; -1 disables duplicate removal, so every record is downloaded even if a
            // path appears twice.
            executor.execute(new QueuedTask(record.path, group.getPriority() > 0, -1) {
                @Override
                public void run() {
                    // Runs on a worker thread; a failed fetch still counts as finished.
                    final boolean success = fetch(record);
                    // Both workers share the group's counter, and finished keeps the value this
                    // task got, so each posted call reports its own count.
                    final int finished = group.incrementCompleted();
                    if (group.isAllCompleted()) {
                        Logger.debug(TAG, "Group done: " + total + " records");
                    }
                    DownloadManager.this.notify(handler, new Runnable() {
                        @Override
                        public void run() {
                            // Integer division rounds down, so 1 of 3 gives 33 and 3 of 4 gives
                            // 75; 100 comes only when finished equals total. With two workers,
                            // calls can arrive out of count order.
                            listener.onProgress(finished * 100 / total);
                            listener.onComplete(finished, total, success, record);
                        }
                    });
                }
            });
        }
    }

    /**
     * Without a handler the call runs at once on the current thread: the caller's for onStart, a
     * worker's for progress.
     */
    private void notify(Handler handler, Runnable call) {
        if (handler != null) {
            handler.post(call);
        } else {
            call.run();
        }
    }

    private boolean fetch(DownloadRecord record) {
        Logger.debug(TAG, "Download: " + record.url + " -> " + record.path);
        File file = new File(record.path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(record.url).openConnection();
            // Only 200 counts as success, so a 204 or 304 fails too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "Download failed: HTTP " + connection.getResponseCode() + " " + record.url);
                return false;
            }
            InputStream in = connection.getInputStream();
            // Opened only after the status check, so a non-200 reply never touches the file; a 200
            // reply overwrites any file already at the path.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Closing in finally releases both streams even when a read or write throws; that
                // exception then reaches the catch below.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "Download failed: " + record.url + ", " + e);
            // Deletes whatever is at the path, including a partial file from an interrupted copy.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
