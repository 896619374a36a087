/*
 * Creates one HandlerThread lazily on the first getHandler call and returns the same Handler on
 * its looper from then on; the lock keeps two first callers from starting two threads.
 */
package net.vallara.autopilot.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's own looper thread. Resource work, task timers and provider calls all run on it.
 */
public class MainThread {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("Autopilot");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
