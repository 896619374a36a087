package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' RewardItem (obfuscated in the first commit as gms.ads.d.a_2):
 * the reward a user earned by watching a rewarded ad.
 */
public interface RewardItem {
}
