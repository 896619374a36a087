package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' RewardItem: the reward a user earned by watching a rewarded ad.
 */
public interface RewardItem {
}
