/*
 * Keeps one shared instance; watch appends a weak reference under the instance lock, so the
 * watched object can still be collected.
 */
package net.vallara.canary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Leak watcher: keeps weak references to objects that should soon be collected.
 */
public class Canary {
    public static final Canary refWatcher = new Canary();
    private final List<WeakReference<Object>> watched = new ArrayList<>();

    public synchronized void watch(Object object) {
        watched.add(new WeakReference<>(object));
    }
}
