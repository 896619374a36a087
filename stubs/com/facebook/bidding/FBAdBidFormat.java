package com.facebook.bidding;

/**
 * Stand-in for Facebook's bidding kit FBAdBidFormat: the ad format a bid is asked for.
 */
public enum FBAdBidFormat {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_250,
    INTERSTITIAL
}
