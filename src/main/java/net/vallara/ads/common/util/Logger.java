/*
 * Static wrapper over android.util.Log: info, warn and error always log, while debug, log and
 * print write only when the debug flag is on. The overloads without a tag use the shared default
 * tag.
 */
package net.vallara.ads.common.util;

import android.util.Log;

/**
 * The ads SDK's log. Debug output (and the debug-only assertions of the loaders) is on only in
 * debug mode, which SdkManager.init turns on for a debuggable build.
 */
public class Logger {
    private static final String TAG = "AcbLog";
    /**
     * Volatile, so a setDebug call on one thread is seen by loggers on other threads; it stays off
     * until setDebug(true).
     */
    private static volatile boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void debug(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String message) {
        warn(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log(String message) {
        log(TAG, message);
    }

    /**
     * Verbose level, written only in debug mode.
     */
    public static void log(String tag, String message) {
        if (debug) {
            Log.v(tag, message);
        }
    }

    /**
     * Same as debug, but with the default tag.
     */
    public static void print(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
