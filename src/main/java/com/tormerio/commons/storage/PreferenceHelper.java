/*
 * Wraps a PreferenceStore with typed get and put calls that pass straight through to it.
 * getInstance returns one shared instance, and every call replaces that instance's store with the
 * default store for the given context. create instead builds a separate instance bound to a named
 * store, which callers keep themselves. registerObserver is static and works on a file name and
 * key rather than on any instance.
 */
package com.tormerio.commons.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;

import com.tormerio.app.framework.BaseApplication;

import net.vallara.common.preference.PreferenceStore;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PreferenceHelper {
    /**
     * Stays null on the shared instance until the first getInstance call, and every instance
     * method dereferences it.
     */
    private PreferenceStore preferences;

    /**
     * Holder idiom: the shared instance is built when InstanceHolder is first touched, which first
     * happens inside initPreferences.
     */
    private static class InstanceHolder {
        private static final PreferenceHelper instance = new PreferenceHelper();
    }

    private PreferenceHelper() {
    }

    /**
     * Uses the application context, so the shared instance ends up bound to the application's
     * default store.
     */
    public static PreferenceHelper getInstance() {
        initPreferences(BaseApplication.getContext());
        return InstanceHolder.instance;
    }

    public static PreferenceHelper getInstance(Context context) {
        initPreferences(context);
        return InstanceHolder.instance;
    }

    /**
     * Reassigns the store on each call rather than only once, so after calls with different
     * contexts the shared instance uses whichever default store was set last. The lock is the
     * shared instance itself.
     */
    private static void initPreferences(Context context) {
        synchronized (InstanceHolder.instance) {
            InstanceHolder.instance.preferences = PreferenceStore.getDefault(context);
        }
    }

    /**
     * Nothing is cached here: each call returns a new helper, so two calls with the same name give
     * distinct objects over the same named store.
     */
    public static PreferenceHelper create(Context context, String sharePreferenceName) {
        PreferenceHelper helper = new PreferenceHelper();
        helper.preferences = PreferenceStore.getNamed(context, sharePreferenceName);
        return helper;
    }

    public static void registerObserver(ContentObserver contentObserver, String prefFileName, String key) {
        PreferenceStore.registerObserver(BaseApplication.getContext(), contentObserver, prefFileName, key);
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }

    public boolean isFlagSet(String key) {
        return preferences.isFlagSet(key);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public String getCachedString(String key, String defaultValue) {
        return preferences.getCachedString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public long getLongAlt(String key, long defaultValue) {
        return preferences.getLongAlt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean getBooleanAlt(String key, boolean defaultValue) {
        return preferences.getBooleanAlt(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.putString(key, value);
    }

    public void putStringSecure(String key, String value) {
        preferences.putStringSecure(key, value);
    }

    public void putInt(String key, int value) {
        preferences.putInt(key, value);
    }

    public void putLong(String key, long value) {
        preferences.putLong(key, value);
    }

    public void putLongCommit(String key, long value) {
        preferences.putLongCommit(key, value);
    }

    public void putBoolean(String key, boolean value) {
        preferences.putBoolean(key, value);
    }

    public void putBooleanCommit(String key, boolean value) {
        preferences.putBooleanCommit(key, value);
    }

    public void putFloat(String key, float value) {
        preferences.putFloat(key, value);
    }
}
