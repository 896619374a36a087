/*
 * Carries an event's payload as a string-keyed map; put replaces an earlier value of the same key,
 * and get returns null for an absent key.
 */
package com.tormerio.commons.event;

import java.util.HashMap;
import java.util.Map;

/**
 * The payload of an event posted through EventManager.
 */
public class Bundle {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
