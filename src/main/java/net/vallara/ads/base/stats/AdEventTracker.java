/*
 * Singleton that merges an event's string params and JSON values into one flat map, stamps it with
 * the current segment and passes it to AnalyticsLogger; updateSegment changes the segment for all
 * later events.
 */
package net.vallara.ads.base.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad-event channel: events tagged with the config's segment, with their values, sent through
 * AnalyticsLogger.
 */
public class AdEventTracker {
    private static final AdEventTracker instance = new AdEventTracker();
    private volatile String segment = "";

    public static AdEventTracker getInstance() {
        return instance;
    }

    public void updateSegment(String segment) {
        this.segment = segment;
    }

    public void logEvent(String event, Map<String, String> params, JsonObject values) {
        Map<String, String> all = new HashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        if (values != null) {
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                // A value overwrites a param with the same key; JSON null becomes "", and a
                // primitive becomes its string form.
                all.put(entry.getKey(), entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
            }
        }
        // Put last, so a "segment_id" in params or values is always overridden.
        all.put("segment_id", segment);
        AnalyticsLogger.logEvent(event, all);
    }
}
