/*
 * Uses ConfigSource's file when it exists and the raw resource otherwise. It reads the whole
 * stream as UTF-8 text, swaps in the params by plain string replacement, and parses the result
 * with Gson. Any failure is logged under the config's name and returns an empty map.
 */
package net.vallara.goldeneye.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;

/**
 * Reads a named JSON config: the source's copy when there is one, else the bundled raw resource.
 * "${key}" in the text is replaced by the params' value.
 */
public class ConfigReader {

    public static Map<String, ?> read(Context context, String name, int rawResId, Map<String, String> params, ConfigSource source) {
        // Only existence decides. A copy that exists but is empty or broken ends as an empty map,
        // with no fallback to the bundled resource.
        try (InputStream in = source.getFile().exists() ? new FileInputStream(source.getFile())
                : context.getResources().openRawResource(rawResId)) {
            StringBuilder text = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            String json = text.toString();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Values go in as raw text. With params {"uid":"7"}, "${uid}" becomes 7;
                // placeholders with no param stay as they are, and a null value throws into the
                // catch.
                json = json.replace("${" + param.getKey() + "}", param.getValue());
            }
            // In a Map of Object, Gson gives numbers as Double, so 3 reads as 3.0.
            Map<String, ?> map = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
            return map == null ? new HashMap<String, Object>() : map;
        } catch (Exception e) {
            Logger.error("ConfigReader", "can not read config " + name + ": " + e);
            return new HashMap<>();
        }
    }
}
