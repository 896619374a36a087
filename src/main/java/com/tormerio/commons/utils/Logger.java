/*
 * Wraps android.util.Log with one method per level; the forms without a tag use the fixed tag
 * Framework. debug and log both write at debug level, so they differ only in name.
 */
package com.tormerio.commons.utils;

import android.util.Log;

/**
 * The framework's logger: every level writes to logcat under the given tag.
 */
public class Logger {
    private static final String TAG = "Framework";

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
