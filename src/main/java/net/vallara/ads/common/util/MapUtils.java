/*
 * Type-tolerant lookups in nested maps and lists such as parsed JSON config. get walks a key path
 * through nested maps, and each typed getter converts what it finds or falls back to the caller's
 * default. Numbers may arrive as Number or String, and booleans as Boolean or String.
 */
package net.vallara.ads.common.util;

import java.util.List;
import java.util.Map;

/**
 * Reads values from nested config maps by key path; a missing or unreadable value gives the
 * default.
 */
public class MapUtils {

    /**
     * An empty path returns the map itself; any step that lands on something other than a map,
     * null included, ends the walk with null, e.g. path ("a", "b") on {"a": 5} gives null.
     */
    private static Object get(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public static boolean getBoolean(Map<String, ?> map, boolean defValue, String... path) {
        Object value = get(map, path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any string other than "true" (in any case) parses to false rather than to the
            // default; e.g. "yes" gives false.
            return Boolean.parseBoolean(((String) value).trim());
        }
        return defValue;
    }

    public static int getInt(Map<String, ?> map, int defValue, String... path) {
        Object value = get(map, path);
        if (value instanceof Number) {
            // Truncates toward zero: 2.9 gives 2.
            return ((Number) value).intValue();
        }
        try {
            // Strings are parsed as a double and then cast, so "2.9" gives 2 and "1e3" gives 1000;
            // text that does not parse gives the default.
            return value instanceof String ? (int) Double.parseDouble(((String) value).trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static float getFloat(Map<String, ?> map, float defValue, String... path) {
        Object value = get(map, path);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value instanceof String ? Float.parseFloat(((String) value).trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static String getString(Map<String, ?> map, String defValue, String... path) {
        Object value = get(map, path);
        // Maps and lists count as missing, while any other type turns into its text, e.g. the
        // number 5 gives "5" and Boolean true gives "true".
        return value == null || value instanceof Map || value instanceof List ? defValue : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(Map<String, ?> map, String... path) {
        Object value = get(map, path);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    public static List getList(Map<String, ?> map, String... path) {
        Object value = get(map, path);
        return value instanceof List ? (List) value : null;
    }
}
