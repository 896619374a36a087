package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdLoadListener: the outcome of one ad load.
 */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
