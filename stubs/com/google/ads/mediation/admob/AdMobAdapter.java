package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMob mediation adapter class: the key under which a request's
 * AdMob network extras ("npa", "max_ad_content_rating") are filed.
 */
public final class AdMobAdapter {
}
