/*
 * Wraps one SharedPreferences file per instance. Every put also posts a change on a content URI
 * built from the package name, file name and key, and registerObserver listens on that same URI.
 * The Alt getters scan getAll so that a value stored as another type converts instead of throwing.
 * The apply-based puts return before the disk write, the Commit and Secure ones block until it
 * finishes, and all of them notify only after the in-memory value has changed.
 */
package net.vallara.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * A SharedPreferences file. Each write notifies the observers registered for its file and key
 * through the ContentResolver.
 */
public class PreferenceStore {
    private final Context context;
    private final String fileName;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context, String fileName) {
        // Prefers the application context so that a store built from an activity holds no
        // reference to it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.fileName = fileName;
        this.prefs = this.context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static PreferenceStore getDefault(Context context) {
        // Uses the file name of Android's default shared preferences, so both see the same values.
        return new PreferenceStore(context, context.getPackageName() + "_preferences");
    }

    public static PreferenceStore getNamed(Context context, String fileName) {
        return new PreferenceStore(context, fileName);
    }

    public static void registerObserver(Context context, ContentObserver observer, String fileName, String key) {
        // With notifyForDescendants false, the observer hears only this exact file and key.
        context.getContentResolver().registerContentObserver(uriFor(context, fileName, key), false, observer);
    }

    private static Uri uriFor(Context context, String fileName, String key) {
        return Uri.parse("content://" + context.getPackageName() + ".preferences/" + Uri.encode(fileName) + "/" + Uri.encode(key));
    }

    private void notifyChange(String key) {
        // A null observer excludes no one, so observers in this process are told too.
        context.getContentResolver().notifyChange(uriFor(context, fileName, key), null);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * True only when the key holds true.
     */
    public boolean isFlagSet(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * SharedPreferences keep the file in memory, so this reads the cached value.
     */
    public String getCachedString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Reads a long also when it was stored as an int or a string.
     */
    public long getLongAlt(String key, long defaultValue) {
        // Checks the stored type first, where getLong would throw ClassCastException. An Integer 7
        // gives 7, a Float 2.9 gives 2, "42" gives 42, and "4x" or a missing key gives
        // defaultValue.
        Object value = prefs.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value instanceof String ? Long.parseLong((String) value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Reads a boolean also when it was stored as a string.
     */
    public boolean getBooleanAlt(String key, boolean defaultValue) {
        Object value = prefs.getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A stored string never yields the default: "TRUE" gives true, while "yes" or "1" gives
        // false. Only a missing key or another type gives defaultValue.
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    public void putString(String key, String value) {
        // apply updates memory at once, so an observer woken by this notification already reads
        // the new value.
        prefs.edit().putString(key, value).apply();
        notifyChange(key);
    }

    /**
     * Writes the value to disk before returning.
     */
    public void putStringSecure(String key, String value) {
        // commit blocks the calling thread until the file is written.
        prefs.edit().putString(key, value).commit();
        notifyChange(key);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        notifyChange(key);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        notifyChange(key);
    }

    public void putLongCommit(String key, long value) {
        prefs.edit().putLong(key, value).commit();
        notifyChange(key);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        notifyChange(key);
    }

    public void putBooleanCommit(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
        notifyChange(key);
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
        notifyChange(key);
    }
}
