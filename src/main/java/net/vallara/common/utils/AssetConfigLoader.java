/*
 * Parses the UTF-8 asset with Gson into a Map. If the asset is missing, unparseable or empty, it
 * logs the cause and returns an empty HashMap instead of failing.
 */
package net.vallara.common.utils;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a config asset written as JSON into a tree of maps (whole numbers as Long).
 */
public class AssetConfigLoader {

    public static Map<String, ?> load(AssetManager assets, String fileName) {
        try (Reader reader = new InputStreamReader(assets.open(fileName), "UTF-8")) {
            // LONG_OR_DOUBLE turns 500 into Long 500 and 1.5 into Double 1.5; Gson's default would
            // give Double 500.0.
            Map<String, ?> config = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(reader, Map.class);
            // Gson returns null for an empty document, which falls through to the empty map.
            if (config != null) {
                return config;
            }
        } catch (Exception e) {
            Log.e("AssetConfigLoader", "cannot load " + fileName + ": " + e);
        }
        return new HashMap<>();
    }
}
