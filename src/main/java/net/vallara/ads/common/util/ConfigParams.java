/*
 * Builds a new map of values for ${key} substitution on each call; it holds "packageName" only
 * once AppContext has a context, and is empty before that.
 */
package net.vallara.ads.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a config may refer to as ${key}: the app's package name.
 */
public class ConfigParams {

    public static Map<String, String> get() {
        Map<String, String> params = new HashMap<>();
        if (AppContext.getContext() != null) {
            params.put("packageName", AppContext.getContext().getPackageName());
        }
        return params;
    }
}
