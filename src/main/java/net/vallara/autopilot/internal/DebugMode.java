/*
 * Reads the app's FLAG_DEBUGGABLE bit; a null context counts as not debuggable.
 */
package net.vallara.autopilot.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug mode is on in debuggable builds of the app.
 */
public class DebugMode {

    public static boolean isEnabled(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
