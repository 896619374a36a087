/*
 * Turns event parameters into a Bundle of strings and hands it, with the event name, to
 * SdkManager.dispatchEvent. One overload takes keys and values in turn as varargs, the other takes
 * a map.
 */
package net.vallara.ads.base.stats;

import android.os.Bundle;

import java.util.Map;

import net.vallara.SdkManager;

/**
 * The SDK's analytics events. Each goes to the app's event listener (SdkManager.setEventListener)
 * as a Bundle of strings.
 */
public class AnalyticsLogger {

    /**
     * Parameters as key, value, key, value...
     */
    public static void logEvent(String event, String... keyValues) {
        Bundle params = new Bundle();
        // The i + 1 bound drops a trailing key that has no value; e.g. ("a", "1", "b") gives only
        // a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        SdkManager.getInstance().dispatchEvent(event, params);
    }

    public static void logEvent(String event, Map<String, ?> values) {
        Bundle params = new Bundle();
        if (values != null) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                // String.valueOf turns a null value into the text "null".
                params.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        SdkManager.getInstance().dispatchEvent(event, params);
    }
}
