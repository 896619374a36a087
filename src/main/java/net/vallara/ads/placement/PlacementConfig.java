/*
 * Turns a placement's raw config map into typed settings with defaults: preload, preemption, load
 * strategy, standby, a pool of vendor ads, shared vendor settings and, for express ads, auto
 * refresh. create rejects a null or empty map; otherwise the constructor runs parseConfig, which
 * builds VendorCommonConfig first and hands it to PoolConfig so each VendorConfig in the pool
 * shares it. PoolConfig reads the "mixingPool" list into MixingPoolItems. Each item holds ads kept
 * by the OS version check in matchesFilter, sorted by weight, and the items are sorted by
 * ascending priority. Several numeric settings replace negative values with a default or zero.
 */
package net.vallara.ads.placement;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.Policy;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.MapUtils;

public class PlacementConfig {

    private PreloadConfig preloadConfig;
    private PoolConfig poolConfig;
    private StandbyConfig standbyConfig;
    private VendorCommonConfig vendorCommonConfig;
    private PreemptionConfig preemptionConfig;
    private LoadStrategyConfig loadStrategyConfig;

    private AutoRefreshConfig autoRefreshConfig;
    private String name;
    private boolean deDuplicate;
    private boolean loaderDeDuplicate;
    private boolean preloadOnlyInWifi;
    private boolean packageFilter;
    private boolean strictMinShowTime;
    private float bidPriceMultiplier;
    private boolean skipLoad;
    private String switchAnimationStyle;
    private boolean needCompressImage;

    /**
     * parseConfig runs inside the constructor, so subclass overrides of parseConfig,
     * createVendorConfig and createPoolConfig run before any subclass field initializers.
     */
    protected PlacementConfig(String adtype, String placementName, Map<String, ?> config) {
        name = placementName;
        parseConfig(adtype, name, config);
    }

    /**
     * A null or empty map yields null rather than a config filled with defaults.
     */
    public static PlacementConfig create(String adtype, String placementName, Map<String, ?> config) {
        if (config == null || config.size() == 0) {
            return null;
        }
        return new PlacementConfig(adtype, placementName, config);
    }

    /**
     * Returns true when the entry should be skipped. A non-empty "<type>Filter" list acts as an
     * allow list: the value is kept only if it starts with one of its prefixes, compared in upper
     * case, and the exception list is then ignored. Otherwise a matching "<type>Exception" prefix
     * skips the value. Non-string entries are passed over. Example: OS version "9" with filter
     * ["8", "9"] returns false and is kept, while filter ["10"] returns true; the prefix "1" would
     * also match "12".
     */
    private static boolean matchesFilter(Map<String, ?> filterMap, String type, String value) {
        String filterKey = type + "Filter";
        String exceptionKey = type + "Exception";
        value = value.toUpperCase(Locale.ENGLISH);
        List<?> filters = MapUtils.getList(filterMap, filterKey);
        List<?> exceptions = MapUtils.getList(filterMap, exceptionKey);
        if (filters != null && filters.size() > 0) {
            for (Object rfVer : filters) {
                if (!(rfVer instanceof String)) continue;
                if (value.startsWith(((String) rfVer).toUpperCase(Locale.ENGLISH))) {
                    return false;
                }
            }
            return true;
        }
        if (exceptions != null && exceptions.size() > 0) {
            for (Object rfVer : exceptions) {
                if (!(rfVer instanceof String)) continue;
                if (value.startsWith(((String) rfVer).toUpperCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Subclass hook; the result is handed to createPoolConfig and from there to every ad in the
     * pool.
     */
    protected VendorCommonConfig createVendorConfig(String adType, Map<String, ?> configMap) {
        VendorCommonConfig vendorCommonConfig = new VendorCommonConfig(adType, configMap);
        return vendorCommonConfig;
    }

    protected PoolConfig createPoolConfig(String poolName, Map<String, ?> configMap, VendorCommonConfig vendorCommonConfig) {
        return new PoolConfig(configMap, poolName, vendorCommonConfig);
    }

    public boolean isPackageFilter() {
        return packageFilter;
    }

    /**
     * config for all ads in the placement
     */
    public static class VendorCommonConfig {

        private boolean preCacheIcon;
        private boolean preCacheImage;
        private boolean preCacheVideo;
        private int delayClickableInMillisSecond;
        private Policy policy;
        private String adType;
        private VendorConfig.Size size;
        private VendorConfig.FlashButtonConfig flashButton;


        /**
         * Precache flags, the clickable delay and the policy are read for every ad type, while
         * size and flashButton are built only for interstitial and express and stay null
         * otherwise.
         */
        public VendorCommonConfig(String adType, Map<String, ?> config) {
            this.adType = adType;
            preCacheIcon = MapUtils.getBoolean(config, false, "preCacheIcon");
            preCacheImage = MapUtils.getBoolean(config, false, "preCacheImage");
            preCacheVideo = MapUtils.getBoolean(config, false, "preCacheVideo");
            delayClickableInMillisSecond = MapUtils.getInt(config, 0, "delayClickableInMillisSecond");
            policy = Policy.create(MapUtils.getMap(config, "policy"));

            if (adType.equals(AdType.INTERSTITIAL.getTypeId()) || adType.equals(AdType.EXPRESS.getTypeId())) {
                Map<String, ?> sizeMap = MapUtils.getMap(config, "size");
                int defaultWidth = adType.equals(AdType.INTERSTITIAL.getTypeId()) ? 320 : 300;
                int defaultHeight = adType.equals(AdType.INTERSTITIAL.getTypeId()) ? 480 : 250;
                // With no "size" map the result is 300 x 250 for both types. With a map, a missing
                // or negative width falls back to 320 for interstitial and 300 for express. A
                // missing or negative height falls back to 480 for interstitial and 250 for
                // express.
                int width = sizeMap == null ? 300 : MapUtils.getInt(sizeMap, defaultWidth, "width");
                width = width < 0 ? defaultWidth : width;
                int height = sizeMap == null ? 250 : MapUtils.getInt(sizeMap, defaultHeight, "height");
                height = height < 0 ? defaultHeight : height;
                size = new VendorConfig.Size(width, height);

                // When keys are absent the flash button is enabled, has no bubble, an animation
                // count of -1 and an interval of 1000.
                Map<String, ?> flashConfig = MapUtils.getMap(config, "flashButton");
                flashButton = new VendorConfig.FlashButtonConfig();
                flashButton.setEnable(MapUtils.getBoolean(flashConfig, true, "enable"));
                flashButton.setNeedBubble(MapUtils.getBoolean(flashConfig, false, "needBubble"));
                flashButton.setAnimationCount(MapUtils.getInt(flashConfig, -1, "animationCount"));
                flashButton.setAnimationInterval((long) MapUtils.getInt(flashConfig, 1000, "animationInterval"));
            }
        }

        public boolean isPreCacheIcon() {
            return preCacheIcon;
        }

        public boolean isPreCacheImage() {
            return preCacheImage;
        }

        public boolean isPreCacheVideo() {
            return preCacheVideo;
        }


        public Policy getPolicy() {
            return policy;
        }

        public String getAdType() {
            return adType;
        }

        public VendorConfig.Size getSize() {
            return size;
        }

        public VendorConfig.FlashButtonConfig getFlashButton() {
            return flashButton;
        }

        @Override
        public String toString() {
            return "AcbvendorCommonConfig{" +
                    "isPreCacheIcon=" + preCacheIcon +
                    ", isPreCacheImage=" + preCacheImage +
                    ", isPreCacheVideo=" + preCacheVideo +
                    ", delayClickableInMillisSecond=" + delayClickableInMillisSecond +
                    '}';
        }
    }

    /**
     * skipLoad is always false after parsing. The pool receives the whole placement map, and the
     * placement name serves as its pool name.
     */
    protected void parseConfig(String adType, String placementName, Map<String, ?> config) {
        skipLoad = false;
        bidPriceMultiplier = MapUtils.getFloat(config, 1.0f, "bidPriceMultiplier");
        Logger.log("bidPriceMultiplier", "bidPriceMultiplier  " + bidPriceMultiplier);
        // A missing "preload" map leaves preloadConfig null, which turns off isPreloadEnabled and
        // every strategy check below.
        preloadConfig = PreloadConfig.create(MapUtils.getMap(config, "preload"));
        preemptionConfig = new PreemptionConfig(MapUtils.getMap(config, "preemption"));
        loadStrategyConfig = new LoadStrategyConfig(MapUtils.getMap(config, "loadStrategy"));
        vendorCommonConfig = createVendorConfig(adType, config);


        standbyConfig = new StandbyConfig(MapUtils.getMap(config, "standby"));
        // Must follow createVendorConfig, because every VendorConfig in the pool is created with
        // this shared object.
        poolConfig = createPoolConfig(placementName, config, vendorCommonConfig);

        deDuplicate = MapUtils.getBoolean(config, false, "deDuplicate");
        loaderDeDuplicate = MapUtils.getBoolean(config, false, "loaderDeDuplicate");
        preloadOnlyInWifi = MapUtils.getBoolean(config, false, "preloadOnlyInWifi");
        packageFilter = MapUtils.getBoolean(config, false, "packageFilter");
        // The only flag here that defaults to true.
        strictMinShowTime = MapUtils.getBoolean(config, true, "strictMinShowTime");

        // For other ad types autoRefreshConfig and switchAnimationStyle stay null and
        // needCompressImage stays false.
        if (adType.equals(AdType.EXPRESS.getTypeId())) {
            autoRefreshConfig = AutoRefreshConfig.create(MapUtils.getMap(config, "autoRefresh"));
            switchAnimationStyle = MapUtils.getString(config, "SwitchStyle1", "switchAnimationStyle");
            needCompressImage = MapUtils.getBoolean(config, false, "needCompressImage");
        }
    }

    public boolean isPreloadOnlyInWifi() {
        return preloadOnlyInWifi;
    }

    public PreemptionConfig getPreemptionConfig() {
        return preemptionConfig;
    }

    public LoadStrategyConfig getLoadStrategyConfig() {
        return loadStrategyConfig;
    }

    public boolean isDeDuplicate() {
        return deDuplicate;
    }

    public float getBidPriceMultiplier() {
        return bidPriceMultiplier;
    }

    public boolean isLoaderDeDuplicate() {
        return loaderDeDuplicate;
    }

    public boolean isStrictMinShowTime() {
        return strictMinShowTime;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;
    }

    public PreloadConfig getPreloadConfig() {
        return preloadConfig;
    }

    public VendorCommonConfig getVendorCommonConfig() {
        return vendorCommonConfig;
    }

    public String getName() {
        return name;
    }

    public StandbyConfig getStandbyConfig() {
        return standbyConfig;
    }

    public boolean isSkipLoad() {
        return skipLoad;
    }

    /**
     * Negative values become 0, which is also the default.
     */
    public static class LoadStrategyConfig {

        private int maxExtraRound;
        private int roundGapInMillisecond;


        private LoadStrategyConfig(Map<String, ?> config) {
            maxExtraRound = MapUtils.getInt(config, 0, "maxExtraRound");
            if (maxExtraRound < 0) {
                maxExtraRound = 0;
            }
            roundGapInMillisecond = MapUtils.getInt(config, 0, "roundGapInMillisecond");
            if (roundGapInMillisecond < 0) {
                roundGapInMillisecond = 0;
            }
        }

        public int getMaxExtraRound() {
            return maxExtraRound;
        }

        public int getRoundGapInMillisecond() {
            return roundGapInMillisecond;
        }
    }

    /**
     * Negative values fall back to the defaults (20 s gap, 5 retries, 0 s delay) rather than to 0.
     */
    public static class PreemptionConfig {
        private int roundGapInSecond;
        private int maxRetryNumber;
        private int startDelayInSecond;
        private boolean enable;

        private PreemptionConfig(Map<String, ?> config) {
            roundGapInSecond = MapUtils.getInt(config, 20, "roundGapInSecond");
            if (roundGapInSecond < 0) {
                roundGapInSecond = 20;
            }
            maxRetryNumber = MapUtils.getInt(config, 5, "maxRetryNumber");
            if (maxRetryNumber < 0) {
                maxRetryNumber = 5;
            }
            startDelayInSecond = MapUtils.getInt(config, 0, "startDelayInSecond");
            if (startDelayInSecond < 0) {
                startDelayInSecond = 0;
            }
            enable = MapUtils.getBoolean(config, false, "enable");
        }

        public int getRoundGapInSecond() {
            return roundGapInSecond;
        }

        public int getMaxRetryNumber() {
            return maxRetryNumber;
        }

        public int getStartDelayInSecond() {
            return startDelayInSecond;
        }

        public boolean isEnable() {
            return enable;
        }
    }

    public static class StandbyConfig {
        private int loadWaitTimeInMillisecond;
        private boolean enable;

        private StandbyConfig(Map<String, ?> config) {
            // A missing key gives 5000, but a negative value gives 0.
            loadWaitTimeInMillisecond = MapUtils.getInt(config, 5000, "loadWaitTimeInMillisecond");
            if (loadWaitTimeInMillisecond < 0) {
                loadWaitTimeInMillisecond = 0;
            }
            enable = MapUtils.getBoolean(config, false, "enable");
        }

        public int getLoadWaitTimeInMillisecond() {
            return loadWaitTimeInMillisecond;
        }

        public boolean isEnable() {
            return enable;
        }
    }

    public static class PoolConfig {

        private List<MixingPoolItem> mixingPoolItems;
        private ShowPreemptionConfig showPreemption;
        protected String poolName;

        /**
         * init runs inside the constructor, so subclass overrides of init and createAd run before
         * subclass fields are set.
         */
        protected PoolConfig(Map<String, ?> config, String poolName, VendorCommonConfig vendorCommonConfig) {
            this.poolName = poolName;
            init(config, poolName, vendorCommonConfig);
        }

        /**
         * Reads the list under itemListKey; entries excluded by matchesFilter for the device OS
         * version, or for which createAd returns null, are dropped, and each kept ad is linked
         * back to poolItem.
         */
        private List<VendorConfig> loadItems(MixingPoolItem poolItem, Map<String, ?> poolConfig, String itemListKey,
                                             VendorCommonConfig vendorCommonConfig) {
            List<Map<String, ?>> ttfList = MapUtils.getList(poolConfig, itemListKey);
            List<VendorConfig> itemList = new ArrayList<>();
            String osVer = Build.VERSION.RELEASE;
            if (ttfList != null) {
                for (Map<String, ?> ttf : ttfList) {
                    if (!matchesFilter(ttf, "osVersion", osVer)) {
                        VendorConfig item = createAd(ttf, poolName, vendorCommonConfig);
                        if (item != null) {
                            item.setMixingPoolItem(poolItem);
                            itemList.add(item);
                        }
                    }
                }
            }
            // Higher weight comes first; Collections.sort is stable, so equal weights keep their
            // config order.
            Collections.sort(itemList, new Comparator<VendorConfig>() {
                @Override
                public int compare(VendorConfig o1, VendorConfig o2) {
                    if (o2.getWeight() == o1.getWeight()) {
                        return 0;
                    } else if (o2.getWeight() > o1.getWeight()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            return itemList;
        }


        /**
         * Entries left with no usable ad are dropped. Each kept entry gets the same list through
         * setPool, so getIndex can later report its place in that list.
         */
        protected List<MixingPoolItem> parseMixingPool(Map<String, ?> config, VendorCommonConfig vendorCommonConfig) {

            List<Map<String, ?>> mixingPoolList = MapUtils.getList(config, "mixingPool");
            List<MixingPoolItem> mixingPoolItemList = new ArrayList<>();
            if (mixingPoolList != null) {
                for (Map<String, ?> mixingPoolConfig : mixingPoolList) {
                    MixingPoolItem mixingPool = new MixingPoolItem(mixingPoolConfig);
                    List<VendorConfig> items = loadItems(mixingPool, mixingPoolConfig, "idsList", vendorCommonConfig);
                    if (!items.isEmpty()) {
                        mixingPool.getAds().addAll(items);
                        mixingPoolItemList.add(mixingPool);
                        mixingPool.setPool(mixingPoolItemList);
                    }
                }
            }
            // Lower priority values come first, the opposite of the weight order: priorities 3, 1,
            // 2 end as 1, 2, 3, and equal priorities keep config order.
            Collections.sort(mixingPoolItemList, new Comparator<MixingPoolItem>() {
                @Override
                public int compare(MixingPoolItem lhs, MixingPoolItem rhs) {
                    if (rhs.getPriority() == lhs.getPriority()) {
                        return 0;
                    } else if (rhs.getPriority() > lhs.getPriority()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            return mixingPoolItemList;
        }

        public class ShowPreemptionConfig {
            private boolean enable = false;

            ShowPreemptionConfig(Map<String, ?> config) {
                enable = MapUtils.getBoolean(config, false, "enable");
            }

            public boolean isEnable() {
                return enable;
            }
        }

        public ShowPreemptionConfig getShowPreemption() {
            return showPreemption;
        }

        protected void init(Map<String, ?> config, String poolName, VendorCommonConfig vendorCommonConfig) {
            showPreemption = new ShowPreemptionConfig(MapUtils.getMap(config, "showPreemption"));
            mixingPoolItems = parseMixingPool(config, vendorCommonConfig);
        }

        public List<MixingPoolItem> getMixingPoolItems() {
            return mixingPoolItems;
        }

        /**
         * Subclass hook; a null result drops the entry in loadItems.
         */
        protected VendorConfig createAd(Map<String, ?> config, String poolName, VendorCommonConfig vendorCommonConfig) {
            return VendorConfig.create(config, poolName, vendorCommonConfig);
        }

        @Override
        public String toString() {
            return super.toString() + ": { \n\tmixingPoolItemList=" + mixingPoolItems + "\n}";
        }
    }

    public static class MixingPoolItem {

        private int priority;
        private int loadTimeoutInMillisecond;
        private List<VendorConfig> ads;
        private List<MixingPoolItem> pool;
        private int cachedIndex = -1;
        private int parallelCount;

        public MixingPoolItem(Map<String, ?> config) {
            priority = MapUtils.getInt(config, 0, "priority");
            // Defaults to -1 when absent, and negative values are kept as given.
            loadTimeoutInMillisecond = MapUtils.getInt(config, -1, "loadTimeoutInMillisecond");
            ads = new ArrayList<>();
            // Zero or negative becomes 1, so the count is always at least 1.
            parallelCount = MapUtils.getInt(config, 1, "parallelCount");
            if (parallelCount <= 0) {
                parallelCount = 1;
            }
        }

        public int getPriority() {
            return priority;
        }

        public void setPool(List<MixingPoolItem> pool) {
            this.pool = pool;
        }

        public int getParallelCount() {
            return parallelCount;
        }

        public int getLoadTimeoutInMillisecond() {
            return loadTimeoutInMillisecond;
        }

        public List<VendorConfig> getAds() {
            return ads;
        }

        /**
         * Looked up once with indexOf and cached, so the value is the position at the first call;
         * it reflects the sorted order only if first called after parseMixingPool returns. It
         * stays -1 while no pool is set.
         */
        public int getIndex() {
            if (cachedIndex == -1 && pool != null) {
                cachedIndex = pool.indexOf(this);
            }
            return cachedIndex;
        }
    }

    public static class PreloadConfig {

        public enum PreloadStrategy {
            SESSION,
            APP,
            INITIATIVE;

            private static final HashMap<String, PreloadStrategy> lookup = new HashMap<String, PreloadStrategy>();

            static {
                PreloadStrategy[] types = values();
                for (PreloadStrategy t : types) {
                    // Upper-case keys let parse match names case-insensitively.
                    lookup.put(t.toString().toUpperCase(Locale.ENGLISH), t);
                }
            }

            /**
             * Example: "app" gives APP, while "daily" or the empty string gives SESSION.
             */
            public static PreloadStrategy parse(String strategy) {
                PreloadStrategy result = lookup.get(strategy.toUpperCase(Locale.ENGLISH));
                return result == null ? SESSION : result;
            }
        }


        private PreloadStrategy strategy;
        private int inventory;


        private PreloadConfig(Map<String, ?> config) {
            // An absent "strategy" reads as the empty string, which parse turns into SESSION.
            strategy = PreloadStrategy.parse(MapUtils.getString(config, "", "strategy"));
            inventory = MapUtils.getInt(config, 0, "inventory");
            if (inventory < 0) {
                inventory = 0;
            }
        }

        /**
         * Null for a missing map is what marks preload as off.
         */
        static PreloadConfig create(Map<String, ?> config) {
            if (config == null) {
                return null;
            }
            return new PreloadConfig(config);
        }

        public PreloadStrategy getStrategy() {
            return strategy;
        }

        public int getInventory() {
            return inventory;
        }

        @Override
        public String toString() {
            return super.toString() + ": {\n\tinventory=" + inventory + "\n\tstrategy=" + strategy + "\n}";
        }
    }


    public static class AutoRefreshConfig {
        private final boolean defaultEnable = false;
        final boolean enable;
        private final int defaultInterval = 10;
        final int interval;

        /**
         * Defaults are enable false and interval 10; neither value is range-checked.
         */
        private AutoRefreshConfig(Map<String, ?> config) {
            enable = MapUtils.getBoolean(config, defaultEnable, "enable");
            interval = MapUtils.getInt(config, defaultInterval, "interval");
        }

        /**
         * Unlike PreloadConfig.create, this builds an object even for a null map.
         */
        static AutoRefreshConfig create(Map<String, ?> config) {
            return new AutoRefreshConfig(config);
        }

        public boolean isEnable() {
            return enable;
        }

        public int getInterval() {
            return interval;
        }
    }

    public boolean isNeedCompressImage() {
        return needCompressImage;
    }


    public boolean isPreloadEnabled() {
        return preloadConfig != null;
    }

    /**
     * Because parse never returns null, exactly one of these three strategy checks is true
     * whenever preload is enabled.
     */
    public boolean isSessionPreload() {
        return preloadConfig != null && preloadConfig.getStrategy() == PreloadConfig.PreloadStrategy.SESSION;
    }

    public boolean isAppPreload() {
        return preloadConfig != null && preloadConfig.getStrategy() == PreloadConfig.PreloadStrategy.APP;
    }

    public boolean isInitiativePreload() {
        return preloadConfig != null && preloadConfig.getStrategy() == PreloadConfig.PreloadStrategy.INITIATIVE;
    }

    public AutoRefreshConfig getAutoRefreshConfig() {
        return autoRefreshConfig;
    }

    public String getSwitchAnimationStyle() {
        return switchAnimationStyle;
    }

    @Override
    public String toString() {
        return super.toString() + ": { \n\tpreload=" + preloadConfig + "\n\tpoolConfig=" + poolConfig
                + "\n\tdeDuplicate=" + deDuplicate + "\n\tloaderDeDuplicate=" + loaderDeDuplicate
                + "\n\tpreloadOnlyInWifi=" + preloadOnlyInWifi + "\n\tpackageFilter=" + packageFilter
                + "\n\tstrictMinShowTime=" + strictMinShowTime + "\n}";
    }
}
