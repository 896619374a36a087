/*
 * Repeating timer: start cancels any earlier run, then posts a tick that posts itself again after
 * each run, unless that run cancelled or restarted the timer.
 */
package net.vallara.ads.common.timer;

import android.os.Handler;

/**
 * Runs one task on a Handler's thread after a first delay and then at a fixed interval, until
 * cancelled.
 */
public class RepeatingTimer {
    private Handler handler;
    private Runnable tick;

    public void start(int delayMillis, final Runnable runnable, final Handler handler, final int intervalMillis) {
        cancel();
        this.handler = handler;
        tick = new Runnable() {
            @Override
            public void run() {
                // The snapshot lets the tick notice a cancel or restart made inside
                // runnable.run(): either one clears or replaces tick, so this tick posts itself no
                // more.
                Runnable current = tick;
                runnable.run();
                if (current == tick && tick != null) {
                    handler.postDelayed(tick, intervalMillis);
                }
            }
        };
        handler.postDelayed(tick, delayMillis);
    }

    public void cancel() {
        if (handler != null && tick != null) {
            handler.removeCallbacks(tick);
        }
        tick = null;
    }
}
