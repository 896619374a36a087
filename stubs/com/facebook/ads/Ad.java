package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad: one ad object (banner view or interstitial) that
 * listeners are told about.
 */
public interface Ad {
}
