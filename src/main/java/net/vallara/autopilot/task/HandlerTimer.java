/*
 * Runs an action through an Android Handler made on the calling thread, so the action runs on that
 * thread's looper in a later message instead of inline. The caller's thread therefore needs a
 * Looper. The public schedule posts once with no delay and no repeat. cancel removes the pending
 * callback and clears the runnable, so a run that was already dequeued does nothing.
 */
package net.vallara.autopilot.task;

import android.os.Handler;

public class HandlerTimer {
    private boolean repeat;
    private long delay;
    private long interval;
    private Handler handler;
    private Runnable task;
    private boolean cancelled;

    /**
     * 取消定时器
     */
    public void cancel() {
        this.cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }

    /**
     * Start executing the action. Use a handler to make sure the action is run in the calling thread.
     *
     * @param action the action to run
     */
    public void schedule(final Runnable action) {
        schedule(0, 0, false, new Handler(), action);
    }

    private void schedule(int delay, int interval, boolean repeat, Handler handler,
                          final Runnable action) {
        this.delay = delay;
        this.interval = interval;
        this.repeat = repeat;
        this.handler = handler;
        this.cancelled = false;
        task = new Runnable() {
            @Override
            public void run() {
                // Guards against a message that was already taken off the queue when cancel ran.
                if (cancelled || task == null) {
                    return;
                }
                action.run();
                if (HandlerTimer.this.repeat) {
                    // Repeating reposts the same runnable, so cancel's removeCallbacks(task) still
                    // finds it.
                    HandlerTimer.this.handler.postDelayed(task, HandlerTimer.this.interval);
                }
            }
        };
        this.handler.postDelayed(task, delay);
    }
}
