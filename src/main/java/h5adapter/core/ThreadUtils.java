/*
 * Holds process-wide executors and a main-looper Handler: a fixed-size, low-priority thread pool,
 * a single-thread serial executor, and helpers that post work to the main thread or run it there
 * directly. All of them are created once, in the static initializer, when the class is first used.
 */
package h5adapter.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 - 1;
    /**
     * Example: 4 processors give a maximum of 7 and a core size of 7. A single processor gives a
     * maximum of 1 but a core size of 2, since the core size never drops below 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, MAXIMUM_POOL_SIZE);
    private static final int KEEP_ALIVE_SECONDS = 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private static final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private static final ThreadPoolExecutor threadPool;
    private static final Executor serialExecutor;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        // Core and maximum sizes are both the core size and the queue is unbounded, so the pool
        // stays at a fixed number of threads and extra tasks wait in the queue.
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, KEEP_ALIVE_SECONDS,
                KEEP_ALIVE_UNIT, new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {

            private AtomicInteger threadCount = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread newThread = threadFactory.newThread(r);
                // Threads are numbered from 0 in creation order, for example h5-pool-thread-0, and
                // run at minimum priority.
                newThread.setName("h5-pool-thread-" + threadCount.getAndIncrement());
                newThread.setPriority(Thread.MIN_PRIORITY);
                return newThread;
            }
        });

        // A single thread runs tasks one after another, in the order they were submitted.
        serialExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread newThread = threadFactory.newThread(r);
                newThread.setName("h5-serial-thread");
                newThread.setPriority(Thread.MIN_PRIORITY);
                return newThread;
            }
        });
    }

    public static void runOnMainThread(Runnable run) {
        // Always posts, even when called from the main thread, so the runnable runs only after the
        // current message finishes.
        mainHandler.post(run);
    }

    public static void runOnMainThreadDelayed(Runnable run, long delayMillis) {
        mainHandler.postDelayed(run, delayMillis);
    }

    public static void runOnUiThreadIfNeeded(Runnable run) {
        // On the main thread the runnable runs immediately and inline. From any other thread it is
        // posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(run);
        } else {
            run.run();
        }
    }

}
