/*
 * Keeps two running totals per placement name, one for loaded ads and one for shown ads, and logs
 * the new total after each update. Both public methods are synchronized on the instance, which is
 * what guards the plain HashMaps.
 */
package net.vallara;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.Logger;

/**
 * Per placement, how many ads were loaded and shown.
 */
public class AdsMonitor {
    private static final AdsMonitor instance = new AdsMonitor();
    private final Map<String, Integer> loaded = new HashMap<>();
    private final Map<String, Integer> shown = new HashMap<>();

    public static AdsMonitor getInstance() {
        return instance;
    }

    public synchronized void onAdsLoaded(String placementName, List<? extends Ad> ads) {
        add(loaded, placementName, ads.size());
        Logger.debug("AdsMonitor", placementName + " loaded " + loaded.get(placementName));
    }

    public synchronized void reportShow(String placementName, List<? extends Ad> ads) {
        add(shown, placementName, ads.size());
        Logger.debug("AdsMonitor", placementName + " shown " + shown.get(placementName));
    }

    /**
     * Adds to the stored count, treating a missing placement as 0: loading 3 ads and then 2 for
     * one placement stores 3, then 5.
     */
    private static void add(Map<String, Integer> counts, String placementName, int count) {
        Integer old = counts.get(placementName);
        counts.put(placementName, (old == null ? 0 : old) + count);
    }
}
