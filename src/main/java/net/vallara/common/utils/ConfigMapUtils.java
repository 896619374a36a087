/*
 * Walks nested maps one key at a time and renders the leaf with String.valueOf.
 */
package net.vallara.common.utils;

import java.util.Map;

public class ConfigMapUtils {

    /**
     * The value at the path of nested maps as a string, or null when the path is missing.
     */
    public static String getString(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            // A value that isn't a map partway down ends the walk: for path ("a","b") where "a"
            // holds "x", the result is null.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        // A Long 5 gives "5" and a Double gives "5.0"; with no keys, the root map's own string
        // form is returned.
        return value == null ? null : String.valueOf(value);
    }
}
