/*
 * Public entry point for one ad type, wrapping a PlacementManager. Config changes are forwarded to
 * the main handler to refresh the placement configs, and preload, activate and deactivate hand
 * their work to ThreadManager's execute instead of running on the caller's thread. preload only
 * reaches a controller when the placement is active and has a config, because getAd returns null
 * otherwise.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import net.vallara.AdSwitch;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.goldeneye.config.ConfigChangeListener;

import java.util.List;

public abstract class AdPlacementBase {
    protected PlacementManager placementManager;
    protected AdType adType;

    protected AdPlacementBase(AdType adType) {
        this.adType = adType;
        placementManager = new PlacementManager(this.adType);
        // The listener is registered for the lifetime of the instance, so each config change
        // triggers one refresh on the main thread.
        ConfigManager.addListener(new ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        placementManager.refreshConfigs();
                    }
                });
            }
        });
    }

    /**
     * Subclasses narrow the generic ads to their own type.
     */
    protected abstract <T extends Ad> List<T> convertAds(List<Ad> ads);

    public PlacementController getAd(Context context, String placementName) {
        return placementManager.getAd(context, placementName);
    }

    /**
     * Invalid arguments are only logged; a refusal by AdSwitch or a missing controller ends
     * quietly with no callback.
     */
    public void preload(final int count, final String placementName) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (count <= 0 || TextUtils.isEmpty(placementName)) {
                    Logger.warn("Parameter is not legal");
                    return;
                }

                boolean preload = AdSwitch.getInstance().canLoad(adType, count, placementName);
                if (!preload) {
                    return;
                }

                PlacementController manager = getAd(AppContext.getContext(), placementName);
                if (manager == null) {
                    return;
                }

                manager.preload(AppContext.getContext(), count);
            }
        });
    }

    /**
     * Passes the activity to every controller so that ads tied to it are removed.
     */
    public void onActivity(final Activity activity) {
        placementManager.onActivity(activity);
    }

    public void deactivate(final String... placementNames) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (placementNames == null || placementNames.length <= 0) {
                    return;
                }

                placementManager.deactivatePlacements(placementNames);
            }
        });
    }

    /**
     * Activation also stores the names in ConfigManager under "CONFIG_PLACEMENTS"; deactivate does
     * not change that value.
     */
    public void activate(final String... placementNames) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (placementNames == null || placementNames.length <= 0) {
                    return;
                }

                placementManager.activatePlacements(placementNames);
                ConfigManager.setValue("CONFIG_PLACEMENTS", (Object) placementNames);
            }
        });
    }

    public PlacementManager getPlacementManager() {
        return placementManager;
    }
}
