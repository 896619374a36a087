/*
 * Keeps, for one ad type, the placement configs read from ConfigManager, the active placement
 * names and one PlacementController per placement. getAd builds or reuses a controller, but only
 * for an active placement that has a config, and registers each new controller with
 * MediationManager. Activation creates controllers early for placements whose preload strategy
 * asks for it, and refreshConfigs rebuilds the configs and passes them to existing controllers.
 * Every method that changes the maps or the active list is synchronized on the instance.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.support.v4.os.TraceCompat;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.mediation.MediationManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacementManager {
    private String configKey;
    private String adTypeId;

    /**
     * Controllers by placement name; an entry leaves only through removeAd.
     */
    private HashMap<String, PlacementController> loadedAds = new HashMap<>();
    private HashMap<String, PlacementConfig> configs = new HashMap<>();
    /**
     * Copy-on-write list of the active placement names.
     */
    private CopyOnWriteArrayList<String> activePlacements = new CopyOnWriteArrayList<>();

    public PlacementManager(AdType adType) {
        this.configKey = adType.getConfigKey();
        this.adTypeId = adType.getTypeId();
    }

    /**
     * Returns null for a missing config or an inactive placement; otherwise the controller for a
     * name is created, stored and registered with MediationManager once, and later calls return
     * it.
     */
    private synchronized PlacementController obtainAd(final Context context, PlacementConfig config) {
        if (config == null) {
            return null;
        }

        if (!activePlacements.contains(config.getName())) {
            return null;
        }

        PlacementController controller = loadedAds.get(config.getName());
        if (controller != null) {
            return controller;
        } else {
            controller = new PlacementController(context, config, this);
            loadedAds.put(config.getName(), controller);
            MediationManager.getInstance().register(controller);
            return controller;
        }
    }

    /**
     * Preload is wanted only for the strategy "session" or "app", compared ignoring case; any
     * other value returns false.
     */
    private boolean shouldPreload(String placementName) {
        String preloadString = ConfigManager.getString("", configKey, placementName, "preload", "strategy");
        if ("session".equalsIgnoreCase(preloadString)) {
            return true;
        }

        if ("app".equalsIgnoreCase(preloadString)) {
            return true;
        }

        return false;
    }

    /**
     * Configs are cached by name; a null result from PlacementConfig.create is not stored, so the
     * next call reads ConfigManager again.
     */
    private synchronized PlacementConfig loadConfig(String placementName) {
        if (placementName == null) {
            return null;
        }

        if (configs.get(placementName) != null) {
            return configs.get(placementName);
        }

        Map<String, ?> configProperties = ConfigManager.getConfigMap(configKey, placementName);
        PlacementConfig config = PlacementConfig.create(adTypeId, placementName, configProperties);
        if (config != null) {
            configs.put(placementName, config);
        }

        return config;
    }

    /**
     * Existing controllers get the current config; for a placement without a controller, one is
     * created only when its preload strategy asks for it.
     */
    private synchronized void preloadPlacements() {
        Iterator iterator = activePlacements.iterator();

        while (iterator.hasNext()) {
            String placementName = (String) iterator.next();

            if (loadedAds.containsKey(placementName)) {
                PlacementConfig config = loadConfig(placementName);
                PlacementController manager = loadedAds.get(placementName);
                if (manager != null) {
                    manager.updateConfig(config);
                }
            } else {
                if (shouldPreload(placementName)) {
                    PlacementConfig config = loadConfig(placementName);
                    obtainAd(AppContext.getContext(), config);
                }
            }
        }
    }

    public PlacementController getAd(Context context, String name) {
        PlacementConfig config = loadConfig(name);
        return obtainAd(context, config);
    }


    /**
     * Replacing the value of an existing key is not a structural change to the HashMap, so
     * iteration can continue; a config that no longer builds is removed through the iterator.
     */
    public synchronized void refreshConfigs() {
        Iterator<Map.Entry<String, PlacementConfig>> iterator = configs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PlacementConfig> entry = iterator.next();
            String placementName = entry.getKey();
            Map<String, ?> configProperties = ConfigManager.getConfigMap(configKey, placementName);
            PlacementConfig newConfig = PlacementConfig.create(adTypeId, placementName, configProperties);
            if (newConfig != null) {
                configs.put(placementName, newConfig);
            } else {
                iterator.remove();
            }
        }

        preloadPlacements();
    }

    /**
     * Holds the manager's lock while each controller drops the ads bound to the activity.
     */
    public synchronized void onActivity(Activity activity) {
        for (PlacementController manager : loadedAds.values()) {
            manager.removeAdsForActivity(activity);
        }
    }

    synchronized void removeAd(PlacementController controller) {
        loadedAds.remove(controller.getConfig().getName());
        MediationManager.getInstance().unregister(controller);
    }

    /**
     * Names that are already active are skipped, so repeated calls never create a controller
     * twice. Exceptions are logged to Crashlytics and swallowed, and both traces are closed in
     * every case.
     */
    public synchronized void activatePlacements(String... strings) {
        String token = FirebaseTraceManager.startTrace("activePlacement");
        try {
            TraceCompat.beginSection("Trace#3" + getClass().getSimpleName());
            try {
                if (strings != null && strings.length > 0) {
                    for (String placementName : strings) {
                        if (!activePlacements.contains(placementName)) {
                            activePlacements.add(placementName);
                            if (!loadedAds.containsKey(placementName)) {
                                if (shouldPreload(placementName)) {
                                    PlacementConfig config = loadConfig(placementName);
                                    obtainAd(AppContext.getContext(), config);
                                }
                            }
                        }
                    }
                }
            } finally {
                TraceCompat.endSection();
            }
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } finally {
            FirebaseTraceManager.endTrace(token);
        }

    }

    /**
     * A deactivated controller is stopped but stays in loadedAds, so reactivating the name reuses
     * it.
     */
    public synchronized void deactivatePlacements(String... strings) {
        String token = FirebaseTraceManager.startTrace("deactivePlacement");
        try {
            if (strings == null || strings.length == 0) {
                return;
            }
            for (String placementName : strings) {
                if (activePlacements.contains(placementName)) {
                    activePlacements.remove(placementName);
                    if (loadedAds.containsKey(placementName)) {
                        PlacementController controller = loadedAds.get(placementName);
                        controller.stop();
                    }
                }
            }
        } finally {
            FirebaseTraceManager.endTrace(token);
        }

    }
}
