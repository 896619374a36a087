/*
 * Loads one MoPub native ad for the first placement id and hands it on as a single MopubNativeAd.
 * onLoad checks the placement ids and the network requirement, builds a MoPubNative with a result
 * listener, sets the wanted assets and targeting keywords, registers a static renderer, then
 * starts a trace and makes the request. Both listener callbacks end the trace named by requestId
 * and report either the wrapped ad or a failure. cancel destroys and drops the MoPubNative. The
 * static initSDK and initializeSDK gate on the Android version and start the SDK through
 * MopubSdkHelper on the shared work handler.
 */
package net.vallara.ads.adadapter.MopubNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.vallara.ads.adadapter.MopubSdkHelper;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.KeywordsUtils;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;

public class MopubNativeAdapter extends AdAdapter {
    /**
     * Created anew on each onLoad; null before that and after cancel.
     */
    private MoPubNative moPubNative;
    /**
     * Written just before makeRequest and read by both listener callbacks to end that same trace.
     */
    private String requestId;


    public MopubNativeAdapter(Context context, VendorConfig placement) {
        super(context, placement);
    }


    public static boolean initSDK(Context context) {
        // API levels below 16 are rejected without touching the SDK.
        if (Build.VERSION.SDK_INT < 16) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        MopubSdkHelper.initialize(application, runnable, ThreadManager.getInstance().getWorkHandler());
    }


    @Override
    protected boolean isSdkInitialized() {
        return MopubSdkHelper.isInitialized();
    }

    @Override
    public void configure() {
        vendorConfig.setDefaults(3600, 4, 1);
    }

    @Override
    public void onLoad() {
        // With no placement id there is nothing to request, so loading fails with error 15 at
        // once.
        if (vendorConfig.getPlacementIds().length <= 0) {
            Logger.error("Mopub adapter must have PlamentId");
            notifyLoadFailed(AdErrors.of(15));
            return;
        }

        // Fails with error 14 when the current network does not meet the config's requirement,
        // before any SDK object is built.
        if (!NetworkUtils.isNetworkAllowed(context, vendorConfig.getNetworkRequirement())) {
            notifyLoadFailed(AdErrors.of(14));
            return;
        }

        try {
            // Only the first placement id is used; any Throwable from the constructor is reported
            // as error 9 with its stack trace.
            moPubNative = new MoPubNative(context, vendorConfig.getPlacementIds()[0], new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(NativeAd nativeAd) {
                    FirebaseTraceManager.endTrace(requestId);
                    // Only static ads can be read by MopubNativeAd; a null ad or another ad type
                    // fails the load with code 0.
                    if (nativeAd != null && nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
                        Logger.debug("MopubAdapter_TAG", "mopub nativead load success");
                        MopubNativeAd nativeAdapter = new MopubNativeAd(vendorConfig, context, nativeAd);
                        List<net.vallara.ads.base.NativeAd> nativeAds = new ArrayList<>();
                        nativeAds.add(nativeAdapter);
                        notifyAdsLoaded(nativeAds);
                        return;
                    }
                    Logger.log("onLoad().onNativeLoad() nativeAd null");
                    notifyLoadFailed(AdErrors.of(0, "Expected StaticNativeAd but is not"));
                }

                @Override public void onNativeFail(NativeErrorCode errorCode) {
                    FirebaseTraceManager.endTrace(requestId);
                    // The failure carries the vendor's name and the SDK's error code text.
                    notifyLoadFailed(AdErrors.of(vendorConfig.getVendor().getName(), errorCode.toString()));
                }
            });
        } catch (Throwable e) {
            notifyLoadFailed(AdErrors.of(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
            return;
        }

        // Asks for exactly the five assets that MopubNativeAd's getters read.
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE
        );
        RequestParameters.Builder builder = new RequestParameters.Builder().desiredAssets(desiredAssets);
        // Keywords are only set when the targeting info yields a non-empty string.
        String keywords = KeywordsUtils.toKeywords(vendorConfig.getTargetingInfo());
        if (!TextUtils.isEmpty(keywords)) {
            Logger.info("MopubNative", "keywords" + keywords);
            builder.keywords(keywords);
        }
        RequestParameters requestParameters = builder.build();
        // The binder carries no layout or view ids; views are bound through the
        // NativeAdContainer in MopubNativeAd, not by this renderer.
        ViewBinder viewBinder = new ViewBinder.Builder(0).build();
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        try {
            // Load timing and the trace start just before the request so they cover only the SDK
            // round trip.
            markLoadStart();
            requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "MOPUBNATIVE");
            // Only exceptions thrown here are caught; the asynchronous result comes back through
            // the listener above.
            moPubNative.makeRequest(requestParameters);
        } catch (Exception e) {
            notifyLoadFailed(AdErrors.of(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
        }
    }

    @Override public void cancel() {
        super.cancel();
        // The null check covers an onLoad that returned early or a second cancel.
        if (moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }
    }
}
