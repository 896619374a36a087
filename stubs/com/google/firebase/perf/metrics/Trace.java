// Stand-in for a Firebase Performance trace (com.google.firebase.perf.metrics.Trace): records its
// attributes and its start and stop times.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime = -1;
    private long stopTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Only records the time; Firebase's stop also sends the trace.
     */
    public void stop() {
        stopTime = System.currentTimeMillis();
    }

}
