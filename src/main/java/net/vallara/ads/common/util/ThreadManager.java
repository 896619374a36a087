/*
 * Singleton, created on first use, holding a Handler on the main thread and a Handler on one
 * dedicated HandlerThread. execute queues work on that single worker, so posted runnables run one
 * at a time in the order they were posted.
 */
package net.vallara.ads.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's threads: the main thread and one worker thread with a Looper, so work posted through
 * execute may create Handlers.
 */
public class ThreadManager {
    /**
     * Volatile for the double-checked locking in getInstance, so other threads see a fully built
     * instance.
     */
    private static volatile ThreadManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler workHandler;

    private ThreadManager() {
        // The thread is started here and never quit, so it lasts as long as the process.
        HandlerThread thread = new HandlerThread("vallara-ads-work");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public static ThreadManager getInstance() {
        if (instance == null) {
            synchronized (ThreadManager.class) {
                if (instance == null) {
                    instance = new ThreadManager();
                }
            }
        }
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public void execute(Runnable runnable) {
        workHandler.post(runnable);
    }
}
