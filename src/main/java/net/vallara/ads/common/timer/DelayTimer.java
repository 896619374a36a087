/*
 * One-shot timer: each start cancels any pending task, then posts a wrapper that clears its
 * reference before running the caller's task, so a cancel after the task has fired does nothing.
 */
package net.vallara.ads.common.timer;

import android.os.Handler;

/**
 * Runs one task once after a delay on a Handler's thread, unless cancelled first.
 */
public class DelayTimer {
    private Handler handler;
    private Runnable task;

    /**
     * Runs on the calling thread, which must have a Looper.
     */
    public void start(Runnable runnable, long delayMillis) {
        // new Handler() binds to the calling thread's Looper and throws on a thread without one.
        startOn(runnable, new Handler(), delayMillis);
    }

    public void startOn(final Runnable runnable, Handler handler, long delayMillis) {
        cancel();
        this.handler = handler;
        task = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the task may restart this timer from inside run without the
                // new task being wiped out.
                task = null;
                runnable.run();
            }
        };
        handler.postDelayed(task, delayMillis);
    }

    public void cancel() {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }
}
