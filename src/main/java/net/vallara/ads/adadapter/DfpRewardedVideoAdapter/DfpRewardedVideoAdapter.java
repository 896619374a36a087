package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.c.l;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.d.d;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdmobFacebookMediationHandle;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.PermissionUtils;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.AdLog;
import net.vallara.ads.common.util.ContextHolder;
import net.vallara.ads.common.util.HandlerManager;

public class DfpRewardedVideoAdapter extends AdAdapter {

    private static final String TAG = "DfpRewardedVideoAdapter";
    private String requestId;
    private com.google.android.gms.ads.d.b_2 rewardedAd;
    /**
     * Both callbacks end the trace started in onLoad using the current requestId. A newer load
     * overwrites requestId and rewardedAd.
     */
    private d loadCallback = new d() {
        @Override
        public void a() {
            FirebaseTraceManager.endTrace(requestId);
            // The single loaded ad is wrapped and delivered as a one-element list.
            RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(vendorConfig, rewardedAd);
            ArrayList ads = new ArrayList<>();
            ads.add(rewardedVideoAd);
            DfpRewardedVideoAdapter.this.onAdsLoaded(ads);
        }

        @Override
        public void a(int errorCode) {
            FirebaseTraceManager.endTrace(requestId);
            onLoadFailed(AdErrors.create(TAG, "Rewarded Ad Failed To Load : " + errorCode));
        }
    };

    public DfpRewardedVideoAdapter(Context serviceContext, VendorConfig adData) {
        super(serviceContext, adData);
    }

    public static boolean initSDK(Context serviceContext) {
        try {
            // Touching the class checks that it can be loaded. Any Error, such as a missing class,
            // makes this return false.
            com.google.android.gms.ads.d.b_2.class.getSimpleName();
        } catch (Error error) {
            try {
                l.f().a(error);
            } catch (Throwable ignored) {
            }
            return false;
        }

        return true;
    }

    public static void initializeSDK(Application app, Runnable initFinishRunnable) {
        AdmobFacebookMediationHandle.initialize(app, initFinishRunnable, HandlerManager.getInstance().getWorkHandler());
    }

    @Override
    protected boolean isSdkReady() {
        return AdmobFacebookMediationHandle.isInitialized();
    }

    @Override
    public void initConfig() {
        vendorConfig.setCacheOptions(1800, -1, -1);
    }

    @Override
    public void onLoad() {
        AdError adError;
        // Checks run in order: placement ids, then consent, then permissions. The first failure is
        // reported synchronously through onLoadFailed.
        if (vendorConfig.getPlacementIds().length <= 0) {
            AdLog.logError("Dfp reward Adapter onLoad() must have plamentId");
            adError = AdErrors.fromCode(15);
        } else if (!net.vallara.ConsentManager.getInstance().isConsentGranted() && AdmobFacebookMediationHandle.requiresConsent) {
            adError = AdErrors.create(vendorConfig.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad ");
        } else {
            if (!PermissionUtils.hasPermissions(ContextHolder.getContext(), vendorConfig.getRequiredPermissions())) {
                adError = AdErrors.fromCode(14);
            } else {

                HandlerManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        com.google.android.gms.ads.a.d.a_2 builder = new com.google.android.gms.ads.a.d.a_2();
                        if (!TextUtils.isEmpty(DfpRewardedVideoAdapter.this.vendorConfig.getContentUrl())) {
                            builder.b(DfpRewardedVideoAdapter.this.vendorConfig.getContentUrl());
                        }

                        Bundle extras = new Bundle();
                        // Without granted consent the request carries "npa" = "1". The rating is
                        // forwarded unless it equals the literal "unknow".
                        if (!net.vallara.ConsentManager.getInstance().isConsentGranted()) {
                            extras.putString("npa", "1");
                        }
                        if (!net.vallara.ConsentManager.getInstance().getMaxAdContentRating().equals("unknow"))
                            extras.putString("max_ad_content_rating", net.vallara.ConsentManager.getInstance().getMaxAdContentRating());

                        builder.a(AdMobAdapter.class, extras);

                        // Only when debugging with at least two ids. Index 0 is always the id the
                        // ad is created with.
                        if (AdLog.isDebugging() && DfpRewardedVideoAdapter.this.vendorConfig.getPlacementIds().length > 1) {
                            builder.a(DfpRewardedVideoAdapter.this.vendorConfig.getPlacementIds()[1]);
                        }

                        // A failure in beforeLoad is swallowed so the load still goes ahead.
                        try {
                            beforeLoad();
                        } catch (Throwable error) {
                            try {
                                l.f().a(error);
                            } catch (Throwable ignored) {
                            }
                        }

                        requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "ADMOBREWARD");
                        rewardedAd = new com.google.android.gms.ads.d.b_2(context, DfpRewardedVideoAdapter.this.vendorConfig.getPlacementIds()[0]);
                        rewardedAd.a(builder.a(), loadCallback);

                    }
                });
                // Returns early because the request continues on the main thread, so onLoadFailed
                // must not be reached here.
                return;
            }
        }

        onLoadFailed(adError);
    }

    @Override
    public void cancel() {
        super.cancel();
        AdLog.debug(TAG, "Admob reward adapter cancelled");
    }
}
