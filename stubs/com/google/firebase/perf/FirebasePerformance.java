// Stand-in for Firebase Performance (com.google.firebase.perf.FirebasePerformance): creates traces and
// keeps every trace it created.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();
    private final List<Trace> traces = new ArrayList<>();

    /**
     * Works without FirebaseApp; Firebase's throws when no default app exists.
     */
    public static FirebasePerformance getInstance() {
        return instance;
    }

    public synchronized Trace newTrace(String name) {
        Trace trace = new Trace(name);
        traces.add(trace);
        return trace;
    }

}
