/*
 * Loads one native ad through Google's AdLoader. onLoad first checks for a placement id, the
 * consent rule and the network, and fails the load with an error if any check is unmet. It then
 * builds and starts the request on the main thread. Whichever form arrives, content or
 * app-install, is wrapped in one AdmobNativeAd and delivered; a load failure ends the trace and is
 * reported instead. The SDK itself is started through AdmobSdkHelper.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbSdk;
import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;

/**
 * Loads one Google native ad (app-install or content) for the first placement id and delivers it
 * as an AdmobNativeAd, whose clicks Google reports to the loader's AdListener. Checks and request
 * extras are those of the other Google adapters.
 */
public class DfpNativeAdapter extends AdAdapter {
    /**
     * Id of the trace for the current request; it is ended when the load succeeds or fails.
     */
    private String requestId;
    /**
     * The ad last delivered; Google's click callback is forwarded to it.
     */
    private AdmobNativeAd nativeAd;

    public DfpNativeAdapter(Context context, VendorConfig config) {
        super(context, config);
    }

    /**
     * Always returns true; the real start happens in initializeSDK.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    /**
     * Called by SdkManager through reflection; the start runs on the shared work handler.
     */
    public static void initializeSDK(Application application, Runnable initializeRunnable) {
        AdmobSdkHelper.initialize(application, initializeRunnable, ThreadManager.getInstance().getWorkHandler());
    }

    @Override
    protected boolean isSdkInitialized() {
        return AdmobSdkHelper.isInitialized();
    }

    @Override
    protected void configure() {
        vendorConfig.setDefaults(3600, 4, 1);
    }

    @Override
    protected void onLoad() {
        // Only the first placement id is ever used; an empty list fails the load before any
        // request is built.
        if (vendorConfig.getPlacementIds().length <= 0) {
            Logger.error("Dfp native Adapter onLoad() must have placementId");
            notifyLoadFailed(AdErrors.of(15));
            return;
        }
        if (AdmobSdkHelper.huaweiGdprRequired && !AcbSdk.getInstance().isGdprConsented()) {
            notifyLoadFailed(AdErrors.of(vendorConfig.getVendorName(), "GDPR NOT CONSENT HUWEI User can't onLoad "));
            return;
        }
        if (!NetworkUtils.isNetworkAllowed(context, vendorConfig.getNetworkRequirement())) {
            notifyLoadFailed(AdErrors.of(14));
            return;
        }
        // The checks above run on the calling thread; building and starting the request are posted
        // to the main thread.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Bundle extras = new Bundle();
                // Without consent, the request asks for non-personalized ads with npa set to 1. A
                // content rating is passed only when one is configured, since "unknow" is the
                // config's default.
                if (!AcbSdk.getInstance().isGdprConsented()) {
                    extras.putString("npa", "1");
                }
                if (!AcbSdk.getInstance().getContentRating().equals("unknow")) {
                    extras.putString("max_ad_content_rating", AcbSdk.getInstance().getContentRating());
                }
                AdLoader adLoader = new AdLoader.Builder(context, vendorConfig.getPlacementIds()[0])
                        .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                                // The other form is passed as null, so AdmobNativeAd receives
                                // exactly one non-null ad.
                                onNativeAdLoaded(null, ad);
                            }
                        })
                        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd ad) {
                                onNativeAdLoaded(ad, null);
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                FirebaseTraceManager.endTrace(requestId);
                                notifyLoadFailed(AdErrors.of("Dfp Native", errorCode));
                            }

                            @Override
                            public void onAdClicked() {
                                nativeAd.onAdClicked();
                            }
                        })
                        .build();
                // The load start and the trace are recorded right before loadAd, so the measured
                // span covers only the request itself.
                markLoadStart();
                requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "DFPNATIVE");
                adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
            }
        });
    }

    /**
     * Each load delivers a list of exactly one ad. nativeAd is replaced each time, so later clicks
     * go to the newest ad.
     */
    private void onNativeAdLoaded(NativeContentAd contentAd, NativeAppInstallAd appInstallAd) {
        FirebaseTraceManager.endTrace(requestId);
        List<Ad> ads = new ArrayList<>();
        nativeAd = new AdmobNativeAd(vendorConfig, contentAd, appInstallAd);
        ads.add(nativeAd);
        notifyAdsLoaded(ads);
    }
}
