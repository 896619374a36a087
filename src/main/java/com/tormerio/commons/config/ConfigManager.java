/*
 * Holds the config as a nested map loaded from an asset and answers typed lookups along a path of
 * keys. BaseApplication calls load from attachBaseContext; lookups before that see an empty map
 * and return their defaults. Each getter walks the path through get and falls back to its default
 * when the path is missing or the value has another type.
 */
package com.tormerio.commons.config;

import com.tormerio.app.framework.BaseApplication;

import net.vallara.common.utils.AssetConfigLoader;

import java.util.Collections;
import java.util.Map;

/**
 * The app config: a tree of sections read from the asset the application names.
 */
public class ConfigManager {
    private static String fileName;
    /**
     * Volatile so a map swapped in by a reload is seen by readers that take no lock; it starts
     * empty rather than null so get works before loading.
     */
    private static volatile Map<String, ?> config = Collections.emptyMap();

    public static void load(String configFileName) {
        fileName = configFileName;
        init(true);
    }

    /**
     * Loads the config file; an earlier load is kept unless reload is set.
     */
    public static synchronized void init(boolean reload) {
        // Nothing loads until a file name is set; without reload a non-empty earlier load is kept,
        // so init(false) after load does nothing.
        if (fileName != null && (reload || config.isEmpty())) {
            config = AssetConfigLoader.load(BaseApplication.getContext().getAssets(), fileName);
        }
    }

    /**
     * Walks one key per path element; any non-map met on the way ends the walk with null, and an
     * empty path returns the whole config.
     */
    private static Object get(String... path) {
        Object value = config;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static int getInt(int defaultValue, String... path) {
        Object value = get(path);
        // Any Number is truncated to int, so 2.9 becomes 2.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static int getInt(String... path) {
        return getInt(0, path);
    }

    public static String getValue(String defaultValue, String... path) {
        Object value = get(path);
        // A section is not a value, so a map returns the default; other values become their text,
        // so the number 5 gives "5".
        return value == null || value instanceof Map ? defaultValue : String.valueOf(value);
    }

    public static String getString(String... path) {
        return getValue(null, path);
    }

    /**
     * The section at the path, empty when there is none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ?> getSection(String... path) {
        Object value = get(path);
        return value instanceof Map ? (Map<String, ?>) value : Collections.<String, Object>emptyMap();
    }

    /**
     * Whether this build runs as a restricted user ("Restricted" at the top of the config).
     */
    public static boolean isRestricted() {
        return getBoolean(false, "Restricted");
    }
}
