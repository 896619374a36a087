/*
 * Each ad type carries the key its placement settings are read under in ConfigManager and the id
 * passed to PlacementConfig.create.
 */
package net.vallara.ads.placement;

public enum AdType {
    NATIVE("nativeAds", "nativead"),
    EXPRESS("expressAds", "expressad"),
    INTERSTITIAL("interstitialAds", "interstitialad"),
    REWARDED_VIDEO("rewardedAds", "rewardedvideoad"),
    SPLASH("splashAds", "splashad");

    private String configKey;

    private String typeId;

    private AdType(String configKey, String typeId) {
        this.configKey = configKey;
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getConfigKey() {
        return configKey;
    }
}
