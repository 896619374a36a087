package net.vallara.autopilot.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.vallara.autopilot.core.AutopilotProvider;

public class DebugLog {
    /**
     * Volatile, so a setEnabled call on one thread is seen by print on any other thread without
     * locking.
     */
    private static volatile boolean logEnabled;


    public static void debug(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void warn(String tag, String message) {
        print(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    /**
     * The tagless overloads pass a null tag straight to Log.println.
     */
    public static void debug(String message) {
        print(Log.DEBUG, null, message);
    }

    public static void error(String message) {
        print(Log.ERROR, null, message);
    }

    /**
     * Enables or disables writing log messages to the console.
     * @param enabled If true, log messages will be written to the console. Otherwise, log messages will not be written.
     */
    public static void setEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isEnabled() {
        return logEnabled;
    }


    /**
     * Every logging method goes through here, so disabling stops all output at this one point.
     */
    private static void print(int priority, String tag, String message) {
        if (logEnabled) {
            Log.println(priority, tag, message);
        }
    }

    /**
     * Sends the debug configuration to the provider asynchronously.
     */
    public static void setDebugConfig(Context context, boolean enableLog, boolean enableJsonFormat, boolean enableCrashInDebug) {
        Bundle data = new Bundle();
        data.putBoolean("EXTRA_KEY_ENABLE_LOG", enableLog);
        data.putBoolean("EXTRA_KEY_ENABLE_JSON_FORMAT", enableJsonFormat);
        data.putBoolean("EXTRA_KEY_CRASH_IN_DEBUG", enableCrashInDebug);

        ProviderCaller.callProviderAsync(context, AutopilotProvider.getContentUri(context), "CALL_SET_DEBUG_CONFIG", null, data);
    }
}
