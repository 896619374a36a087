/*
 * Loads Unity interstitials without making a request itself: onLoad registers the adapter with
 * UnityAdsManager under the first placement id, and results come back through the manager's
 * callbacks. cancel removes that registration. initializeSDK checks with initSDK that the SDK
 * classes are present and the Android version is high enough, then starts the shared manager.
 * createAd wraps a config in a UnityInterstitialAd, and loads time out after 60 seconds.
 */
package net.vallara.ads.adadapter.UnityInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.crashlytics.android.core.CrashlyticsCore;
import com.unity3d.ads.UnityAds;

import net.vallara.ads.adadapter.unity.UnityAdsManager;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.AdCallbacks;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.common.util.Logger;

public class UnityInterstitialAdapter extends AdAdapter implements AdCallbacks.AdapterListener {

    public UnityInterstitialAdapter(Context context, VendorConfig placement) {
        super(context, placement);
    }


    @Override public void configure() {
        vendorConfig.setDefaults(3600, 6, 180);
    }


    public static void initializeSDK(Application application, Runnable adapterInitCallback) {
        if (!initSDK(application)) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        UnityAdsManager.getInstance().initialize(application, new Handler(), adapterInitCallback);
    }

    public static boolean initSDK(Context context) {
        try {
            // Throws an Error when the Unity Ads SDK is not on the classpath
            UnityAds.class.getSimpleName();
        } catch (Error error) {
            // A missing SDK is reported to Crashlytics when possible; any failure of that report
            // is swallowed and initSDK still returns false.
            try {
                CrashlyticsCore.getInstance().logException(error);
            } catch (Throwable ignored) {
                //  ignored
            }
            return false;
        }
        // Devices older than GINGERBREAD are rejected even when the SDK is present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Logger.info("UnityInterstitialAdapter", "Failed to init Unity Interstitial Sdk, Android must be GINGERBREAD or later.");
            return false;
        }
        return true;
    }

    @Override
    protected boolean isSdkInitialized() {
        return UnityAdsManager.getInstance().isInitialized();
    }

    @Override public void onLoad() {

        // With no placement id there is nothing to listen for, so loading fails with error 15 at
        // once.
        if (vendorConfig.getPlacementIds().length <= 0) {
            Logger.debug("UnityInterstitialAdapter", "Unity Interstitial ads need placementName!");
            notifyLoadFailed(AdErrors.of(15));
            return;
        }
        // Nothing is requested here; the load completes when the manager calls back for this
        // placement.
        UnityAdsManager.getInstance().addListener(vendorConfig.getPlacementIds()[0], this);
    }

    @Override public void cancel() {
        super.cancel();
        // This removes the same listener registered in onLoad so a cancelled adapter gets no
        // further results. An entry without ids registered nothing.
        if (vendorConfig.getPlacementIds().length > 0) {
            UnityAdsManager.getInstance().removeListener(vendorConfig.getPlacementIds()[0], this);
        }
    }

    @Override public AdCallbacks.AdListener createAd(VendorConfig placement) {
        return new UnityInterstitialAd(placement);
    }

    @Override protected int getTimeoutMillis() {
        // 60 * 1000 = 60000 ms, i.e. one minute before the load is treated as timed out.
        return 60 * 1000;
    }
}
