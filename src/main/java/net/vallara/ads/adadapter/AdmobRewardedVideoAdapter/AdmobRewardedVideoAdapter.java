/*
 * Loads one AdMob rewarded ad for a vendor config and passes it on as a one-element list of
 * AdmobRewardAd. onLoad runs three guards on the calling thread: a placement id exists, the GDPR
 * lock is off, and the network is allowed. Each failing guard reports through notifyLoadFailed and
 * returns. Otherwise onLoad posts the request build and the load to the main handler. The posted
 * runnable writes the shared fields rewardedAd and requestId, and adListener reads them, so the
 * listener depends on that runnable having run first.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbSdk;
import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ThreadManager;

public class AdmobRewardedVideoAdapter extends AdAdapter {
    private RewardedAd rewardedAd;
    private static final String logTag = AdmobRewardedVideoAdapter.class
            .getSimpleName();
    private String requestId;

    public AdmobRewardedVideoAdapter(final Context context, final VendorConfig config) {
        super(context, config);
    }

    /**
     * Referencing RewardedAd.class forces the class to resolve. If the AdMob library is missing,
     * the resulting Error is caught, logged and turned into false. Only Error is caught here, not
     * Exception.
     */
    public static boolean initSDK(final Context context) {
        try {
            final Class<?> rewardedVideoAdClass = RewardedAd.class;
            rewardedVideoAdClass.getSimpleName();
            return true;
        } catch (Error error) {
            try {
                // This inner catch keeps a failing or missing Crashlytics from turning the
                // availability check into a crash of its own.
                CrashlyticsCore.getInstance().logException(error);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    public static void initializeSDK(final Application application, final Runnable initializeRunnable) {
        // Initialization is queued through AdmobSdkHelper on the work handler, and
        // isSdkInitialized below reads the same helper state.
        AdmobSdkHelper.initialize(application, initializeRunnable, ThreadManager.getInstance().getWorkHandler());
    }

    @Override
    protected boolean isSdkInitialized() {
        return AdmobSdkHelper.isInitialized();
    }

    @Override
    public void configure() {
        // Defaults are 1800 (30 * 60), -1 and -1, the same values the Adx rewarded adapter uses.
        vendorConfig.setDefaults(30 * 60, -1, -1);
    }

    @Override
    public void onLoad() {
        //no plamentId
        if (vendorConfig.getPlacementIds().length <= 0) {
            Logger.error("Admob reward Adapter onLoad() must have plamentId");
            AdError adError = AdErrors.of(15);
            notifyLoadFailed(adError);
            return;
        }

        //GDPR can't load
        boolean isGDPRLocked = !AcbSdk.getInstance().isGdprConsented() && AdmobSdkHelper.huaweiGdprRequired;
        if (isGDPRLocked) {
            AdError adError = AdErrors.of(vendorConfig.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad ");
            notifyLoadFailed(adError);
            return;
        }

        //network unavailable
        if (!NetworkUtils.isNetworkAllowed(AppContext.getContext(), vendorConfig.getNetworkRequirement())) {
            AdError adError = AdErrors.of(14);
            notifyLoadFailed(adError);
            return;
        }

        //on load
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();

                //set keyword
                if (!TextUtils.isEmpty(vendorConfig.getKeyword())) {
                    builder.setContentUrl(vendorConfig.getKeyword());
                }

                //set test device
                if (Logger.isDebug() && vendorConfig.getPlacementIds().length > 1) {
                    builder.addTestDevice(vendorConfig.getPlacementIds()[1]);
                }

                //request non-personalized ads without consent
                Bundle extras = new Bundle();
                // Putting "npa" = "1" in the AdMob network extras asks for non-personalized ads
                // whenever consent has not been given.
                boolean isGDPREurope = !AcbSdk.getInstance().isGdprConsented();
                if (isGDPREurope) {
                    extras.putString("npa", "1");
                }

                //set content rating
                if (!AcbSdk.getInstance().getContentRating().equals("unknow")) {
                    extras.putString("max_ad_content_rating", AcbSdk.getInstance().getContentRating());
                }

                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                final AdRequest adRequest = builder.build();

                //ad load
                markLoadStart();

                requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "ADMOBREWARD");
                // Each load creates a new RewardedAd in this field, and onRewardedAdLoaded wraps
                // whichever instance was created last.
                rewardedAd = new RewardedAd(context, vendorConfig.getPlacementIds()[0]);

                rewardedAd.loadAd(adRequest, adListener);
            }
        });
    }

    /**
     * One listener instance serves every load. It ends the trace named by requestId, then on
     * success wraps the current rewardedAd in a single-item list.
     */
    private RewardedAdLoadCallback adListener = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            FirebaseTraceManager.endTrace(requestId);
            final AdmobRewardAd admobRewardAd = new AdmobRewardAd(vendorConfig, rewardedAd);
            List<net.vallara.ads.base.RewardedAd> admobRewardAdList = new ArrayList<net.vallara.ads.base.RewardedAd>();
            admobRewardAdList.add(admobRewardAd);
            notifyAdsLoaded(admobRewardAdList);
        }

        @Override
        public void onRewardedAdFailedToLoad(int error) {
            FirebaseTraceManager.endTrace(requestId);
            // The AdMob error code is appended to the message, so different failure codes can be
            // told apart in the AdError.
            AdError adError = AdErrors.of(logTag, "Rewarded Ad Failed To Load : " + error);
            notifyLoadFailed(adError);
        }
    };

    @Override
    public void cancel() {
        // Cancel only delegates and logs; the rewardedAd field is left as it is.
        super.cancel();
        Logger.debug(logTag, "Admob reward adapter cancelled");
    }

}
