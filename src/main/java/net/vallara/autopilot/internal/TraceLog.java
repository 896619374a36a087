/*
 * Debug tracing helpers. fail and check log a message with the caller's stack and throw
 * AssertionError in debug mode. logBanner, logLocated and logStack write caller-located lines to
 * Logcat, and startTiming and endTiming measure elapsed milliseconds. Apart from fail's and
 * check's DebugLog line, Logcat output appears only while debugEnabled is true. lastFileName is
 * shared so logStack can blank a repeated file name for alignment, and startNanos and lastNanos
 * hold the timing marks; they start at class load, so without startTiming the total counts from
 * then.
 */
package net.vallara.autopilot.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class TraceLog {
    /**
     * Gates the AssertionError in fail and check; when false, debug mode only logs.
     */
    public static boolean assertEnabled = true;
    /**
     * Gates the Logcat output of the banner, located, stack and timing methods, while timing
     * values are still computed.
     */
    public static boolean debugEnabled = false;
    public static boolean stackTraceEnabled = false;
    public static String tag = "LibAutopilot";

    /**
     * Column width that endTiming pads its location text to.
     */
    static int lineWidth = 130;

    static String lastFileName = "";

    static long startNanos = System.nanoTime();
    static long lastNanos = System.nanoTime();

    /**
     * Logs the failure and throws an AssertionError when debug mode and assertions are enabled.
     *
     * @param desc describe of fail
     */
    public static void fail(Context context, String desc) throws AssertionError {
        // DebugLog.error prints only when DebugLog is enabled, and logStack only when debugEnabled
        // is true.
        DebugLog.error("LibAutoPilot assertDesc:" + desc);
        logStack("assertDesc:" + desc);
        boolean isTest = DebugMode.isEnabled(context);
        // Throws only when debug mode and assertEnabled are both on; otherwise it returns and the
        // caller continues with its own fallback.
        if (isTest) {
            if (assertEnabled) {
                throw new AssertionError(desc);
            }
        }
    }

    /**
     * Asserts that the expression is true.
     */
    public static void check(Context context, boolean condition, String desc) {
        // Same outcome as fail, but only when condition is false.
        if (!condition) {
            DebugLog.error("LibAutoPilot assertDesc:" + desc);
            logStack("assertDesc:" + desc);
            boolean isTest = DebugMode.isEnabled(context);
            if (isTest) {
                if (assertEnabled) {
                    throw new AssertionError(desc);
                }
            }
        }
    }

    /**
     * Print a close spaced number of " " lines to the log with filename and message.
     */
    @SuppressWarnings("all")
    public static void logBanner(String message) {
        if (debugEnabled == false) return;

        try {
            // Index 0 is this method, so index 1 is the caller being reported.
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            // Updating lastFileName lets a following logStack from the same file print spaces
            // instead of the name.
            String fileName = lastFileName = ste.getFileName();

            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, String.format("-----========[%s][%s]%s[%s]==========----------------------------------",
                    fileName, ste.getMethodName(), ste.getLineNumber(), message));
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, " ");
        } catch (Exception e) {
            // Fallback banner without location when the stack frame cannot be read.
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, "-----==================----------------------------------");
            Log.d(tag, " ");
            Log.d(tag, " ");
            Log.d(tag, " ");

        }
    }

    /**
     * Print to the log one or several lines with heading and tailing with filename and message.
     */
    @SuppressWarnings("all")
    public static void logLocated(String message) {
        try {
            if (debugEnabled == false) return;

            StackTraceElement ste = new Throwable().getStackTrace()[1];
            String fileName = ste.getFileName();
            lastFileName = fileName;
            String methodName = ste.getMethodName();
            int lineNumber = ste.getLineNumber();

            // 如果日志有多行，填充头尾
            String[] lines = message.split("\\n");
            if (lines.length == 1) {
                Log.d(tag, String.format("%s[%s]%s[%s]", fileName, methodName, lineNumber, message));

            } else if (lines.length > 1) {
                Log.d(tag, String.format("%s[%s]%s[%s]", fileName, methodName, lineNumber,
                        "-----------------------------------------------------------------------------------------"));

                for (String line : lines) {
                    Log.d(tag, String.format("    %s", line));
                }

                Log.d(tag, String.format("%s[%s]%s[%s]", fileName, methodName, lineNumber,
                        "-----------------------------------------------------------------------------------------"));
            }
        } catch (Exception e) {
            // E.g. a null message makes split throw, and this logs "--[null]".
            Log.d(tag, String.format("--[%s]", message));
        }
    }

    @SuppressWarnings("all")
    public static void logStack(String message) {
        if (debugEnabled == false) return;
        try {
            StackTraceElement[] stes = new Throwable().getStackTrace();
            StackTraceElement ste = stes[1];

            String fileName = ste.getFileName();
            // A file name equal to the previous one is replaced by spaces of the same length, e.g.
            // 19 for "AudienceFilter.java", so consecutive traces line up.
            if (TextUtils.isEmpty(fileName) == false && fileName.equalsIgnoreCase(lastFileName)) {
                fileName = spaces(lastFileName.length());

            } else {
                lastFileName = fileName;
            }
            String methodName = ste.getMethodName();
            int lineNumber = ste.getLineNumber();

            // Each line starts with the message so a trace can be filtered as a group.
            Log.d(tag, message + " " + String.format("--%s[%s]%s[%s]", fileName, methodName, lineNumber, message));

            // Frames from index 2 on are the caller's callers, indented by the length of
            // lastFileName plus 3.
            for (int i = 2; i < stes.length; i++) {
                StackTraceElement st = stes[i];
                String fn = spaces((lastFileName + "-- ").length()) + st.getFileName();
                methodName = st.getMethodName();
                lineNumber = st.getLineNumber();

                Log.d(tag, message + " " + String.format("%s[%s]%s", fn, methodName, lineNumber));
            }

            // The count excludes logStack's own frame.
            Log.d(tag, message + " " + String.format("-- stack end!!--length:[%s]", stes.length - 1));
        } catch (Exception e) {
            Log.d(tag, String.format("--[%s]", message));
        }
    }

    public static void startTiming(String message) {
        // The marks reset even when logging is off, so endTiming totals stay correct.
        startNanos = System.nanoTime();
        lastNanos = startNanos;

        if (debugEnabled == false) return;

        try {
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            String fileName = lastFileName = ste.getFileName();
            String methodName = ste.getMethodName();
            int lineNumber = ste.getLineNumber();

            Log.d(tag, String.format("--%s[%s]%s[%s]", fileName, methodName, lineNumber,
                    "StartTiming ===================== " + message));
        } catch (Exception e) {
            Log.d(tag, String.format("--StartTiming..."));
        }
    }

    public static float endTiming(String message) {
        // Milliseconds truncated to two decimals: 1234567 ns gives 1.234567 ms, times 100 is
        // 123.45, cast to 123, so 1.23.
        float interval = (int) ((System.nanoTime() - lastNanos) / 1000.0f / 1000.0f * 100) / 100.0f;

        // Moving lastNanos makes the next interval measure from this call.
        lastNanos = System.nanoTime();

        float total = (int) ((lastNanos - startNanos) / 1000.0f / 1000.0f * 100) / 100.0f;

        // total is returned whether or not anything is logged.
        if (debugEnabled == false) return total;
        try {
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            lastFileName = ste.getFileName();
            String methodName = ste.getMethodName();
            int lineNumber = ste.getLineNumber();

            String original = String.format("      %s[%s] %s [%s] --> ", lastFileName, methodName, lineNumber, message);

            // %-130s left-justifies the location text so the interval and total columns align.
            String format = String.format("%-" + lineWidth + "s in %-10s ms,  total: %-10s ms", original, interval, total);
            Log.d(tag, format);
        } catch (Exception e) {
            // Fallback without location when the stack frame cannot be read.
            Log.d(tag, String.format("-- in %-10s ms,  total: %-10s ms", interval, total));
        }
        return total;
    }

    /**
     * Builds the blank padding that logStack uses for alignment.
     */
    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < count; i++) {
            builder.append(" ");
        }
        return builder.toString();
    }

}
