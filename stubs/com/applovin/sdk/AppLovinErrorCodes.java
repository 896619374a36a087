package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinErrorCodes: the codes the stand-in answers with.
 */
public class AppLovinErrorCodes {
    public static final int NO_FILL = 204;
    public static final int SDK_DISABLED = -22;
}
