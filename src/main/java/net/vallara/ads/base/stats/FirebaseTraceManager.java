/*
 * Starts and stops Firebase Performance traces, keeping each running trace in a map keyed by the
 * decimal string of its identity hash code. startTrace returns that key, and endTrace must be
 * given the same key, not the trace name, to find, stop and drop the trace. Both sides do their
 * work inside SystemUtils.runSafely with a tag. An optional attribute is set only when both its
 * key and its value are non-empty.
 */
package net.vallara.ads.base.stats;

import android.text.TextUtils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SystemUtils;

public class FirebaseTraceManager {
    /**
     * Not synchronized; each entry stays until endTrace is called with its key.
     */
    private static Map<String, Trace> traces = new HashMap<>();
    private static String lastTraceId;

    public static String startTrace(final String customKey) {
        return startTraceWithAttribute(customKey, null, null);
    }

    // Returns the id under which the started trace is stored; pass it to endTrace.
    public static String startTraceWithAttribute(final String customKey, final String attrKey, final String attrValue) {
        // Reset first, so the result is the empty string if the runnable has not set it by the
        // time runSafely returns.
        lastTraceId = "";
        SystemUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AcbFirebasePerformanceManager", "startTrace " + customKey);
                Trace t = FirebasePerformance.getInstance().newTrace(customKey);
                if (!TextUtils.isEmpty(attrKey) && !TextUtils.isEmpty(attrValue)) {
                    t.putAttribute(attrKey, attrValue);
                }
                // The identity hash of the trace becomes its lookup key; a hash of 12345678 is
                // stored as the string 12345678.
                int code = System.identityHashCode(t);
                traces.put(code + "", t);
                t.start();
                Logger.debug("AcbFirebasePerformanceManager", "startTrace done " + customKey);
                lastTraceId = code + "";
            }
        }, "AcbFirebasePerformanceManager");
        return lastTraceId;
    }

    public static void endTrace(final String customKey) {
        endTraceWithAttribute(customKey, null, null);
    }


    public static void endTraceWithAttribute(final String customKey, final String attrKey, final String attrValue) {
        Logger.debug("AcbFirebasePerformanceManager", "endTrace " + customKey);
        if (traces == null) {
            return;
        }

        // A null or empty key cannot match a stored trace, so the method returns before scheduling
        // any work.
        if (TextUtils.isEmpty(customKey)) {
            return;
        }
        SystemUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                // Removing rather than getting means a second endTrace with the same key finds
                // nothing and does nothing.
                Trace t = traces.remove(customKey);
                if (t != null) {
                    if (!TextUtils.isEmpty(attrKey) && !TextUtils.isEmpty(attrValue)) {
                        t.putAttribute(attrKey, attrValue);
                    }
                    t.stop();
                    Logger.debug("AcbFirebasePerformanceManager", "endTrace done " + customKey);
                }
            }
        }, "AcbFirebasePerformanceManager");
    }
}
