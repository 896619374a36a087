package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' RewardedAdCallback (obfuscated in the first commit as
 * gms.ads.d.c_2): a() = onRewardedAdOpened and b() = onRewardedAdClosed keep the written names.
 */
public abstract class RewardedAdCallback {
    public void a() {
    }

    public void b() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
