package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' RewardedAd.
 * A load for an ad unit id answers on the main looper. Show plays the ad full screen over the
 * activity and reports opened; a video watched for VIDEO_MILLIS earns the reward and closes, one
 * dismissed earlier closes without it.
 */
public class RewardedAd {
    public static final long VIDEO_MILLIS = 15000;
    static final int ERROR_CODE_INVALID_REQUEST = 1;
    static final int ERROR_CODE_NOT_READY = 2;

    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        Log.i("Ads", "Ad request for " + adUnitId + ": " + request);
        mainHandler.post(() -> {
            loaded = !TextUtils.isEmpty(adUnitId);
            if (loaded) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) {
            mainHandler.post(() -> callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY));
            return;
        }
        loaded = false;
        final Dialog screen = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        // A blank view stands in for the video the real ad plays.
        screen.setContentView(new View(activity));
        screen.setOnDismissListener(dialog -> callback.onRewardedAdClosed());
        screen.show();
        mainHandler.post(callback::onRewardedAdOpened);
        mainHandler.postDelayed(() -> {
            if (screen.isShowing()) {
                // The reward is an empty RewardItem here, where the real one carries a type and an
                // amount.
                callback.onUserEarnedReward(new RewardItem() {
                });
                screen.dismiss();
            }
        }, VIDEO_MILLIS);
    }
}
