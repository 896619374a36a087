/*
 * Readers take the current values reference and look up key paths through MapUtils. Writers build
 * a changed copy under the instance lock and swap it in, so a reader never sees a half-changed
 * map. Each setValue, and each real change of enabled, then calls every listener on the caller's
 * thread, outside all locks.
 */
package net.vallara.goldeneye.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.MapUtils;

/**
 * The SDK's config: a tree of values read by key path. setValue replaces a top-level value and
 * tells the listeners. While disabled, every read gives its default.
 */
public class RemoteConfig {
    private volatile Map<String, Object> values;
    private final List<ConfigChangeListener> listeners = new ArrayList<>();
    private volatile boolean enabled = true;

    public RemoteConfig(Map<String, ?> values) {
        // Copies only the top level. Null gives an empty map, and nested maps stay shared with the
        // caller.
        this.values = values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
    }

    private Map<String, ?> root() {
        // Returns a fresh empty map while disabled, so every lookup misses and gives its default.
        return enabled ? values : new HashMap<String, Object>();
    }

    public float getFloat(float defValue, String... keys) {
        return MapUtils.getFloat(root(), defValue, keys);
    }

    public int getInt(int defValue, String... keys) {
        return MapUtils.getInt(root(), defValue, keys);
    }

    public boolean getBoolean(boolean defValue, String... keys) {
        return MapUtils.getBoolean(root(), defValue, keys);
    }

    public String getString(String defValue, String... keys) {
        return MapUtils.getString(root(), defValue, keys);
    }

    /**
     * The section at the path, or an empty map.
     */
    public Map<String, ?> getMap(String... keys) {
        Map<String, ?> map = MapUtils.getMap(root(), keys);
        return map == null ? new HashMap<String, Object>() : map;
    }

    public void setValue(String key, Object value) {
        // Serializes writers, so two concurrent setValue calls can't both copy the old map and
        // lose each other's key.
        synchronized (this) {
            Map<String, Object> changed = new HashMap<>(values);
            // Replaces the whole top-level entry: setValue("ads", m) drops any key of the old
            // "ads" that m lacks.
            changed.put(key, value);
            values = changed;
        }
        notifyListeners();
    }

    public void setEnabled(boolean enabled) {
        // Setting the current value again notifies no one.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyListeners();
        }
    }

    public void registerListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifyListeners() {
        List<ConfigChangeListener> list;
        synchronized (listeners) {
            // Listeners run on a copy made outside the lock, so one of them can register another
            // without a ConcurrentModificationException.
            list = new ArrayList<>(listeners);
        }
        for (ConfigChangeListener listener : list) {
            listener.onConfigChanged();
        }
    }
}
