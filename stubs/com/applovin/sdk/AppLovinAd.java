package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAd: one ad served for a zone.
 */
public class AppLovinAd {
    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return "AppLovinAd{zone=" + zoneId + "}";
    }
}
