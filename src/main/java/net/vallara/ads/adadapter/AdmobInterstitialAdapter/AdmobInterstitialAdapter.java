/*
 * Loads one AdMob interstitial for a placement and hands it on as an AdmobInterstitialAd. onLoad()
 * checks the placement id, the GDPR flag with consent, and the network rules, then builds and
 * starts the request on the main thread. The shared adListener ends the trace and reports either
 * the wrapped ad or the error. The interstitialAd field holds only the request in flight and is
 * cleared once the wrapper takes the ad over. The static initSDK and initializeSDK gate and start
 * the vendor SDK through AdmobSdkHelper.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbSdk;
import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;

public class AdmobInterstitialAdapter extends AdAdapter {

    protected InterstitialAd interstitialAd;
    private static boolean sdkInitialized = false;

    public static boolean initSDK(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Logger.info("AdmobInterstitialAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }

        // Returns true whenever sdkInitialized is false. Otherwise it returns true only when the
        // GDPR flag is off or the device is below API 24; for example, sdkInitialized true with
        // the flag on at API 28 gives false.
        return !sdkInitialized || (!(AdmobSdkHelper.huaweiGdprRequired) || Build.VERSION.SDK_INT < 24);
    }

    public static void initializeSDK(Application application, Runnable callback) {
        AdmobSdkHelper.initialize(application, callback, ThreadManager.getInstance().getWorkHandler());
    }

    @Override
    protected boolean isSdkInitialized() {
        return AdmobSdkHelper.isInitialized();
    }

    public AdmobInterstitialAdapter(Context context, VendorConfig placement) {
        super(context, placement);
    }


    @Override
    public void configure() {
        vendorConfig.setDefaults(3600, 100, 5);
    }

    private String requestId;

    @Override
    public void onLoad() {
        // A placement needs at least one id, and only the first one (index 0) is used for the
        // request.
        if (vendorConfig.getPlacementIds().length <= 0) {
            Logger.warn("Admob Interstitial Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrors.of(15));
            return;
        }

        // loading is refused without GDPR consent when the flag is set
        if (AdmobSdkHelper.huaweiGdprRequired && !AcbSdk.getInstance().isGdprConsented()) {
            Logger.error("AdmobInterstitialAdapter", "GDPR NOT CONSENT HUWEI User can't onLoad ");
            notifyLoadFailed(AdErrors.of(vendorConfig.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad "));
            return;
        }

        if (!NetworkUtils.isNetworkAllowed(context, vendorConfig.getNetworkRequirement())) {
            notifyLoadFailed(AdErrors.of(14));
            return;
        }

        // The Google ad is created and loaded on the main thread. Any throwable inside is turned
        // into a load failure rather than escaping the handler.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(vendorConfig.getPlacementIds()[0]);
                    interstitialAd.setAdListener(adListener);

                    Logger.info("AdmobInterstitialAdapter", "onLoad(), Start Load AdmobInterstitialAd, interstitialAd = " + interstitialAd);
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (!TextUtils.isEmpty(vendorConfig.getContentUrl())) {
                        builder.setContentUrl(vendorConfig.getContentUrl());
                    }

                    Bundle bundle = new Bundle();
                    // Without consent, the AdMob extra "npa" set to "1" asks for non-personalized
                    // ads.
                    if(!AcbSdk.getInstance().isGdprConsented()){
                        bundle.putString("npa", "1");
                    }
                    // The literal "unknow" means no rating is set, and any other value is passed
                    // as max_ad_content_rating. A null rating throws here and is reported through
                    // the catch below as error 9.
                    if(!AcbSdk.getInstance().getContentRating().equals("unknow")){
                        bundle.putString("max_ad_content_rating", AcbSdk.getInstance().getContentRating());
                    }

                    builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

                    AdRequest adRequest = builder.build();
                    // The load timestamp and the trace start just before loadAd, so both measure
                    // only the request itself.
                    markLoadStart();
                    // requestId is an instance field read by the listener, which ends the trace in
                    // both the loaded and the failed callback.
                    requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "ADMOBINTERSTITIAL");
                    interstitialAd.loadAd(adRequest);
                } catch (Throwable throwable) {
                    // The full stack trace goes into the error message, and a null throwable is
                    // labelled explicitly.
                    notifyLoadFailed(AdErrors.of(9, "Unexpected exception " + (throwable == null ? "exception=null" : Log.getStackTraceString(throwable))));
                }
            }
        });
    }


    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Logger.info("AdmobInterstitialAdapter", "onAdLoaded()");
            FirebaseTraceManager.endTrace(requestId);
            // The wrapper's constructor installs its own listener on the Google ad, replacing this
            // adapter's listener, so later callbacks go to the wrapper.
            AdmobInterstitialAd admobInterstitialAd = new AdmobInterstitialAd(vendorConfig, interstitialAd);
            List<Ad> ads = new ArrayList<>();
            ads.add(admobInterstitialAd);
            // Cleared so the adapter holds no reference to an ad the wrapper now owns.
            interstitialAd = null;
            notifyAdsLoaded(ads);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            FirebaseTraceManager.endTrace(requestId);
            // The Google SDK's numeric error code is mapped together with the vendor label.
            AdError error = AdErrors.of("Admob Interstitial", errorCode);
            notifyLoadFailed(error);
        }

    };
}
