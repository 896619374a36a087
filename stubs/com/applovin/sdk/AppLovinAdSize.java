package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdSize: the banner and medium-rectangle heights, in dp.
 */
public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(50);
    public static final AppLovinAdSize MREC = new AppLovinAdSize(250);

    private final int height;

    private AppLovinAdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
