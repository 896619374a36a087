/*
 * Static holder for the SDK's application context.
 */
package net.vallara.autopilot.core;

import android.content.Context;

/**
 * The application context of the SDK; null until AutopilotSdk.initialize runs.
 */
public class ContextHolder {
    /**
     * volatile, so a context set on one thread is seen by readers on any other.
     */
    private static volatile Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
