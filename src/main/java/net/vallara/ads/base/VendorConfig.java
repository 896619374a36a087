/*
 * Wraps one raw entry map for a vendor within a placement, and most getters read the map afresh
 * through MapUtils on each call. The vendor name, the ids and the first expire time are read once
 * in the constructor. setDefaults or setBannerDefaults then lay the adapter's defaults over them,
 * and any key the entry has still wins. The placement's shared VendorCommonConfig supplies the ad
 * type, the fallback size and the bubble settings, and forPlacement reuses the same entry map
 * under another placement.
 */
package net.vallara.ads.base;

import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.placement.PlacementConfig.MixingPoolItem;
import net.vallara.ads.placement.PlacementConfig.VendorCommonConfig;

/**
 * One entry of a placement's "idsList": the vendor (which names its adapter), its ids, cpm,
 * weight and the vendor's settings. Keys not set in the entry take the adapter's defaults.
 */
public class VendorConfig {
    /**
     * The raw entry map, handed by reference to any config made by forPlacement.
     */
    private final Map<String, ?> entry;
    private final String placementName;
    /**
     * May be null; the getters that depend on it then return "" or null.
     */
    private final VendorCommonConfig settings;
    private final Vendor vendor;
    private final String[] placementIds;
    private MixingPoolItem mixingPoolItem;
    /**
     * Starts from the entry's "expireTime" (0 when absent) and is replaced whenever setDefaults
     * runs.
     */
    private int expireTimeSeconds;
    /**
     * Zero until setDefaults runs, as is loadCount.
     */
    private int cacheCount;
    private int loadCount;
    private String source;

    private VendorConfig(Map<String, ?> entry, String placementName, VendorCommonConfig settings) {
        this.entry = entry;
        this.placementName = placementName;
        this.settings = settings;
        // A missing "timeoutSeconds" gives 0 until setBannerDefaults supplies a default.
        vendor = new Vendor(MapUtils.getString(entry, "", "vendor"), MapUtils.getInt(entry, 0, "timeoutSeconds"));
        List<?> ids = MapUtils.getList(entry, "ids");
        // A missing or non-list "ids" gives an empty array; each element is turned into a string,
        // so the number 123 becomes "123" and a Double 1.0 becomes "1.0".
        placementIds = new String[ids == null ? 0 : ids.size()];
        for (int i = 0; i < placementIds.length; i++) {
            placementIds[i] = String.valueOf(ids.get(i));
        }
        expireTimeSeconds = MapUtils.getInt(entry, 0, "expireTime");
    }

    /**
     * Null for an entry without a vendor.
     */
    public static VendorConfig create(Map<String, ?> entry, String placementName, VendorCommonConfig settings) {
        // getString turns a missing vendor into "", so null entries and entries without a vendor
        // are both rejected, and the private constructor always sees a non-empty vendor name.
        if (entry == null || MapUtils.getString(entry, "", "vendor").isEmpty()) {
            return null;
        }
        return new VendorConfig(entry, placementName, settings);
    }

    /**
     * The same entry for another placement, with that placement's settings.
     */
    public VendorConfig forPlacement(String placementName, VendorCommonConfig settings) {
        // Builds a new object, so values set on this one through setDefaults, setSource or
        // setMixingPoolItem are not carried over.
        return new VendorConfig(entry, placementName, settings);
    }

    /**
     * The adapter's defaults: expire time in seconds, cache count and load count. Values the entry
     * sets win.
     */
    public void setDefaults(int expireTimeSeconds, int cacheCount, int loadCount) {
        // Each value is the entry's key when readable, else the given default; e.g.
        // setDefaults(3600, 1, 1) on an entry with "cacheCount": 2 gives expire 3600, cacheCount 2
        // and loadCount 1.
        this.expireTimeSeconds = MapUtils.getInt(entry, expireTimeSeconds, "expireTime");
        this.cacheCount = MapUtils.getInt(entry, cacheCount, "cacheCount");
        this.loadCount = MapUtils.getInt(entry, loadCount, "loadCount");
    }

    /**
     * As setDefaults, plus the seconds a banner stays shown before it may be switched.
     */
    public void setBannerDefaults(int expireTimeSeconds, int cacheCount, int loadCount, int timeoutSeconds) {
        setDefaults(expireTimeSeconds, cacheCount, loadCount);
        // Writes into the Vendor object itself, so callers already holding getVendor() see the new
        // timeout.
        vendor.timeoutSeconds = MapUtils.getInt(entry, timeoutSeconds, "timeoutSeconds");
    }

    public void setMixingPoolItem(MixingPoolItem mixingPoolItem) {
        this.mixingPoolItem = mixingPoolItem;
    }

    public String getVendorName() {
        return vendor.getName();
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getPlacementName() {
        return placementName;
    }

    public String getAdType() {
        return settings == null ? "" : settings.getAdType();
    }

    /**
     * The config section of this entry's ad type, e.g. "expressAds"; "" for an unknown type.
     */
    public String getConfigKey() {
        // Linear scan over AdType by type id; when no type matches, the method returns "".
        for (AdType type : AdType.values()) {
            if (type.getTypeId().equals(getAdType())) {
                return type.getConfigKey();
            }
        }
        return "";
    }

    public VendorCommonConfig getSettings() {
        return settings;
    }

    public String[] getPlacementIds() {
        return placementIds;
    }

    public float getCpm() {
        // Read afresh from the entry; a missing or non-numeric "cpm" gives 0.
        return MapUtils.getFloat(entry, 0, "cpm");
    }

    public int getWeight() {
        // A missing or unreadable "weight" gives 0.
        return MapUtils.getInt(entry, 0, "weight");
    }

    public int getExpireTimeSeconds() {
        return expireTimeSeconds;
    }

    /**
     * "wifi" when the vendor may load only on wifi, "" when any network will do.
     */
    public String getNetworkRequirement() {
        return MapUtils.getString(entry, "", "networkRequirement");
    }

    public String getKeyword() {
        return MapUtils.getString(entry, "", "keyword");
    }

    /**
     * Who the entry is loaded for, as LoadStrategy.setSource names it.
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContentUrl() {
        return MapUtils.getString(entry, "", "contentUrl");
    }

    public boolean isBidEnabled() {
        return MapUtils.getBoolean(entry, false, "bid");
    }

    public Map<String, ?> getTargetingInfo() {
        return MapUtils.getMap(entry, "targeting");
    }

    public Map<String, ?> getExtras() {
        return MapUtils.getMap(entry, "extras");
    }

    /**
     * The entry's "size", else the placement's.
     */
    public Size getBannerSize() {
        // An entry "size" map wins even when a side is missing; a missing side becomes 0, e.g.
        // {"width": 320} gives 320x0.
        Map<String, ?> size = MapUtils.getMap(entry, "size");
        if (size != null) {
            return new Size(MapUtils.getInt(size, 0, "width"), MapUtils.getInt(size, 0, "height"));
        }
        return settings == null ? null : settings.getSize();
    }

    public FlashButtonConfig getBubbleConfig() {
        return settings == null ? null : settings.getFlashButton();
    }

    /**
     * Vendor name and timeout; only the enclosing VendorConfig changes timeoutSeconds, through
     * setBannerDefaults.
     */
    public static class Vendor {
        private final String name;
        private int timeoutSeconds;

        Vendor(String name, int timeoutSeconds) {
            this.name = name;
            this.timeoutSeconds = timeoutSeconds;
        }

        public String getName() {
            return name;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }
    }

    /**
     * Immutable pair of width and height.
     */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * The call-to-action button's bubble animation: loops (-1 = endless) at an interval.
     */
    public static class FlashButtonConfig {
        /**
         * Until their setters run, all fields stay false or 0, so an unset config reports the
         * bubble disabled with a loop count of 0.
         */
        private boolean enable;
        private boolean needBubble;
        private int animationCount;
        private long animationInterval;

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setNeedBubble(boolean needBubble) {
            this.needBubble = needBubble;
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public void setAnimationInterval(long animationInterval) {
            this.animationInterval = animationInterval;
        }

        public boolean isBubbleEnabled() {
            return enable;
        }

        public boolean isNeedBubble() {
            return needBubble;
        }

        public int getMaxLoop() {
            return animationCount;
        }

        public long getIntervalMs() {
            return animationInterval;
        }
    }
}
