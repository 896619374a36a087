package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Stand-in for Google Mobile Ads' AdLoader of native ads. A load for an ad unit id answers on the
 * main looper with an app-install ad when one is asked for, else with a content ad.
 */
public class AdLoader {
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        appInstallListener = builder.appInstallListener;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Ad request for " + adUnitId + ": " + request);
        // Any non-empty ad unit id is filled at once with a made-up ad and no request is sent;
        // when both formats are asked for, the app-install ad always wins, where the real loader
        // may serve either.
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                adListener.onAdFailedToLoad(InterstitialAd.ERROR_CODE_INVALID_REQUEST);
            } else if (appInstallListener != null) {
                appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(adUnitId, adListener));
            } else {
                contentListener.onContentAdLoaded(new NativeContentAd(adUnitId, adListener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener = new AdListener() {
        };

        public Builder(android.content.Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
