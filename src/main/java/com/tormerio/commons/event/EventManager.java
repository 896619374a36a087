/*
 * Keeps a list of listeners per event name; post calls each one in turn on the poster's thread, so
 * a slow listener delays the poster.
 */
package com.tormerio.commons.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process event bus: a posted event reaches every listener registered for its name, on the
 * posting thread.
 */
public class EventManager {
    private static final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public static void register(String name, EventListener listener) {
        List<EventListener> list = listeners.get(name);
        if (list == null) {
            // putIfAbsent makes two threads registering the same name at once share one list.
            listeners.putIfAbsent(name, new CopyOnWriteArrayList<EventListener>());
            list = listeners.get(name);
        }
        list.add(listener);
    }

    public static void post(String name, Bundle bundle) {
        List<EventListener> list = listeners.get(name);
        // A name with no registrations is ignored.
        if (list != null) {
            // The copy-on-write list lets a listener register others during delivery; those are
            // not called for this post.
            for (EventListener listener : list) {
                listener.onEvent(name, bundle);
            }
        }
    }
}
