/*
 * Static facade over a swappable RemoteConfig provider plus three locally held maps. The typed
 * getters read the volatile provider once into a local. When no provider is set, they return the
 * caller's default, so reads before setProvider are harmless. The value, override and fallback
 * maps are replaced whole by their setters, which ignore null. When the current provider reports a
 * change, onConfigChanged forwards a changed segment id to AdEventTracker and then calls every
 * registered listener.
 */
package net.vallara.ads.base.config;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.stats.AdEventTracker;
import net.vallara.ads.common.util.ConfigParams;
import net.vallara.ads.common.util.AppContext;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.ConfigReader;
import net.vallara.goldeneye.config.RemoteConfig;
import net.vallara.goldeneye.config.ConfigSource;

public class ConfigManager {
    /**
     * Guarded by synchronizing on the list itself; addListener skips duplicates, so each listener
     * is called once per change.
     */
    private static final ArrayList<ConfigChangeListener> listeners = new ArrayList<>();
    private static volatile RemoteConfig provider;
    private static Map<String, ?> values = new HashMap<>();
    private static Map<String, ?> overrides = new HashMap<>();
    private static Map<String, ?> fallbacks = new HashMap<>();
    /**
     * Starts at 0, so the first notification reports the segment to the tracker unless the
     * provider's segmentId is 0.
     */
    private static int lastSegmentId;

    public static float getFloat(float defValue, String... keys) {
        // Copies the volatile field once, so a concurrent setProvider(null) cannot null it between
        // the check and the call; the other accessors follow the same pattern.
        RemoteConfig p = provider;
        if (p == null) {
            return defValue;
        }
        return p.getFloat(defValue, keys);
    }

    public static int getInt(int defValue, String... keys) {
        RemoteConfig p = provider;
        if (p == null) {
            return defValue;
        }
        return p.getInt(defValue, keys);
    }

    /**
     * Reads only the fallbacks map, never the provider. A missing key returns null, while a
     * non-String value fails the cast, is logged to Crashlytics and yields the empty string.
     */
    public static String getCachedString(String k) {
        String v = "";
        try {
            v = (String) fallbacks.get(k);
        } catch (Throwable e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ex) {
            }// failures of the crash reporter are ignored
        }
        return v;
    }

    /**
     * Without a provider, k is returned as given. Otherwise k is passed as the provider's first
     * argument, and only the provider's result is trimmed.
     */
    public static String getString(String k, String... keys) {
        RemoteConfig p = provider;
        if (p == null) {
            return k;
        }
        return p.getString(k, keys).trim();
    }

    /**
     * Returns the stored reference, not a copy, so it reflects whatever setValues last stored.
     */
    public static Map<String, ?> getValues() {
        return values;
    }

    public static Map<String, ?> getConfigMap(String... prefix) {
        RemoteConfig p = provider;
        if (p == null) {
            // Each call without a provider gets a fresh empty map.
            return new HashMap<>();
        }
        return p.getMap(prefix);
    }

    public static void setValue(String k, Object v) {
        RemoteConfig p = provider;
        if (p != null) {
            p.setValue(k, v);
        }
    }

    public static void setValues(Map<String, ?> values) {
        if (values != null) {
            ConfigManager.values = values;
        }
    }

    public static void addListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Each call registers a new listener on the given provider. Passing the same provider twice
     * makes every change notify listeners twice. Passing null only clears the field. A provider's
     * changes reach the listeners only while it is the one set.
     */
    public static void setProvider(RemoteConfig provider) {
        ConfigManager.provider = provider;
        if (provider != null) {
            provider.registerListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    if (ConfigManager.provider == provider) {
                        ConfigManager.onConfigChanged();
                    }
                }
            });
        }
    }

    public static void setEnabled(boolean enabled) {
        RemoteConfig p = provider;
        if (p != null) {
            p.setEnabled(enabled);
        }
    }

    public static boolean getBoolean(boolean defValue, String... keys) {
        RemoteConfig p = provider;
        if (p == null) {
            return defValue;
        }
        return p.getBoolean(defValue, keys);
    }

    public static void loadSplashConfig() {
        ConfigSource source = ConfigSource.create(AppContext.getContext(), "splash");
        // Reads the splash config from the bundled raw resource with ConfigParams and a splash
        // ConfigSource; a null result leaves the previous overrides in place.
        Map<String, ?> overrides = ConfigReader.read(AppContext.getContext(), "splash", R.raw.splash, ConfigParams.get(), source);
        setOverrides(overrides);
    }

    public static void setOverrides(Map<String, ?> overrides) {
        if (overrides != null) {
            ConfigManager.overrides = overrides;
        }
    }

    public static void removeListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static String getAdsSection() {
        // Looks up the acbads key in the fallbacks map through getCachedString, with the same null
        // and empty-string outcomes.
        return getCachedString("acbads");
    }

    public static void setFallbacks(Map<String, ?> fallbacks) {
        if (fallbacks != null) {
            ConfigManager.fallbacks = fallbacks;
        }
    }

    static void onConfigChanged() {
        notifyListeners();
    }

    private static void notifyListeners() {
        // Reads the provider field directly; 9999 is the default when segmentId is absent. The
        // tracker is told only when the id changes, so the sequence 3, 3, 5 sends 3 and then 5.
        int segmentId = provider.getInt(9999, "segmentId");
        if (lastSegmentId != segmentId) {
            lastSegmentId = segmentId;
            AdEventTracker.getInstance().updateSegment(segmentId + "");
        }
        List<ConfigChangeListener> list;
        // Copies the list under the lock and calls the listeners outside it. A listener may then
        // add or remove listeners during its callback without a ConcurrentModificationException
        // and without holding the lock.
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }
        for (ConfigChangeListener listener : list) {
            listener.onConfigChanged();
        }

    }
}
