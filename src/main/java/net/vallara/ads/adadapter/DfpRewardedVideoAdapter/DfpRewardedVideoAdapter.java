/*
 * Loads a Google rewarded ad for a placement and hands it to the base adapter as a
 * RewardedVideoAd. onLoad checks its preconditions synchronously, then posts the request building
 * and the load to the main thread. loadCallback receives the result, ends the trace started for
 * that request, and reports either a one-item ad list or a failure. requestId and rewardedAd are
 * written by the posted runnable and read by the callback, so they always refer to the latest
 * request.
 */
package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ThreadManager;

public class DfpRewardedVideoAdapter extends AdAdapter {

    private static final String TAG = "DfpRewardedVideoAdapter";
    private String requestId;
    private RewardedAd rewardedAd;
    /**
     * A single callback instance serves every load. It reads rewardedAd and requestId at callback
     * time rather than capturing them per request.
     */
    private RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            FirebaseTraceManager.endTrace(requestId);
            RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(vendorConfig, rewardedAd);
            ArrayList ads = new ArrayList<>();
            ads.add(rewardedVideoAd);
            DfpRewardedVideoAdapter.this.notifyAdsLoaded(ads);
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            FirebaseTraceManager.endTrace(requestId);
            // The Google error code is appended to the failure message, for example "Rewarded Ad
            // Failed To Load : 3".
            notifyLoadFailed(AdErrors.of(TAG, "Rewarded Ad Failed To Load : " + errorCode));
        }
    };

    public DfpRewardedVideoAdapter(Context serviceContext, VendorConfig adData) {
        super(serviceContext, adData);
    }

    /**
     * Touching RewardedAd forces its class to load. If the Google rewarded classes cannot be
     * loaded, the resulting Error is logged to Crashlytics and false is returned instead of
     * crashing.
     */
    public static boolean initSDK(Context serviceContext) {
        try {
            RewardedAd.class.getSimpleName();
        } catch (Error error) {
            try {
                CrashlyticsCore.getInstance().logException(error);
            } catch (Throwable ignored) {
            }
            return false;
        }

        return true;
    }

    public static void initializeSDK(Application app, Runnable initFinishRunnable) {
        // Initialization is delegated to the shared helper, which receives the work handler along
        // with the finish callback.
        AdmobSdkHelper.initialize(app, initFinishRunnable, ThreadManager.getInstance().getWorkHandler());
    }

    @Override
    protected boolean isSdkInitialized() {
        return AdmobSdkHelper.isInitialized();
    }

    @Override
    public void configure() {
        vendorConfig.setDefaults(1800, -1, -1);
    }

    @Override
    public void onLoad() {
        AdError adError;
        // Checks run in order: placement ids, then consent, then permissions. The first failure is
        // reported synchronously through notifyLoadFailed.
        if (vendorConfig.getPlacementIds().length <= 0) {
            Logger.error("Dfp reward Adapter onLoad() must have plamentId");
            adError = AdErrors.of(15);
        } else if (!net.vallara.AcbSdk.getInstance().isGdprConsented() && AdmobSdkHelper.huaweiGdprRequired) {
            adError = AdErrors.of(vendorConfig.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad ");
        } else {
            if (!NetworkUtils.isNetworkAllowed(AppContext.getContext(), vendorConfig.getNetworkRequirement())) {
                adError = AdErrors.of(14);
            } else {

                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                        if (!TextUtils.isEmpty(DfpRewardedVideoAdapter.this.vendorConfig.getContentUrl())) {
                            builder.setContentUrl(DfpRewardedVideoAdapter.this.vendorConfig.getContentUrl());
                        }

                        Bundle extras = new Bundle();
                        // Without GDPR consent, the npa extra set to "1" asks AdMob for
                        // non-personalized ads.
                        if (!net.vallara.AcbSdk.getInstance().isGdprConsented()) {
                            extras.putString("npa", "1");
                        }
                        // The content rating is forwarded unless it equals the literal "unknow".
                        if (!net.vallara.AcbSdk.getInstance().getContentRating().equals("unknow"))
                            extras.putString("max_ad_content_rating", net.vallara.AcbSdk.getInstance().getContentRating());

                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                        // In debug builds, a second placement id, when present, is registered as a
                        // test device id.
                        if (Logger.isDebug() && DfpRewardedVideoAdapter.this.vendorConfig.getPlacementIds().length > 1) {
                            builder.addTestDevice(DfpRewardedVideoAdapter.this.vendorConfig.getPlacementIds()[1]);
                        }

                        // A failure in markLoadStart is logged and ignored, so the load still
                        // proceeds.
                        try {
                            markLoadStart();
                        } catch (Throwable error) {
                            try {
                                CrashlyticsCore.getInstance().logException(error);
                            } catch (Throwable ignored) {
                            }
                        }

                        // The trace id is stored in a field that loadCallback ends, so each new
                        // request overwrites the previous id.
                        requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "ADMOBREWARD");
                        // The first placement id is used as the ad unit id. The onLoad check
                        // guarantees that at least one exists.
                        rewardedAd = new RewardedAd(context, DfpRewardedVideoAdapter.this.vendorConfig.getPlacementIds()[0]);
                        rewardedAd.loadAd(builder.build(), loadCallback);

                    }
                });
                // Returns early because the request continues on the main thread, so notifyLoadFailed
                // must not be reached here.
                return;
            }
        }

        // Reached only when one of the synchronous checks failed, with the error from the first
        // failing check.
        notifyLoadFailed(adError);
    }

    @Override
    public void cancel() {
        super.cancel();
        Logger.debug(TAG, "Admob reward adapter cancelled");
    }
}
