/*
 * Singleton consulted around ad loads. Both canLoad methods refuse while AppContext has no
 * context, which SdkManager.init sets, and otherwise allow the load. Loaders admitted through the
 * second canLoad are kept in a set until unregister removes them. isEnabled combines the global
 * flag with a boolean from the config.
 */
package net.vallara;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdType;

/**
 * The load gate (loads wait for SdkManager.init) and the debug switches named in the config's
 * "adSwitch" section: "all_no_fill", "all_fake", "fake_when_no_fill". setEnabled(false) turns the
 * debug switches off; loading goes on.
 */
public class AdSwitch {
    private static final AdSwitch instance = new AdSwitch();
    /**
     * A synchronized wrapper, since loaders may be added and removed from different threads; a
     * loader added twice is held once.
     */
    private final Set<AdLoader> loaders = Collections.synchronizedSet(new HashSet<AdLoader>());
    private volatile boolean enabled = true;

    public static AdSwitch getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled(String name) {
        // Both must hold: with the flag off every switch reads false, and a name missing from the
        // config also reads false.
        return enabled && ConfigManager.getBoolean(false, "adSwitch", name);
    }

    public boolean canLoad(AdType adType, int count, String placementName) {
        if (AppContext.getContext() == null) {
            Logger.warn("AdSwitch", "SDK not initialized, can not load " + count + " " + adType + " for " + placementName);
            return false;
        }
        return true;
    }

    public boolean canLoad(AdLoader loader, int count, AdLoader.LoadListener listener) {
        if (AppContext.getContext() == null) {
            Logger.warn("AdSwitch", "SDK not initialized, can not load " + count + " ads");
            return false;
        }
        loaders.add(loader);
        return true;
    }

    public void unregister(AdLoader loader) {
        loaders.remove(loader);
    }
}
