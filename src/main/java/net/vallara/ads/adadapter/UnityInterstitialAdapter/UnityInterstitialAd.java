package net.vallara.ads.adadapter.UnityInterstitialAdapter;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

import net.vallara.ads.adadapter.unity.UnityAdsManager;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.AdCallbacks;
import net.vallara.ads.common.util.AcbLog;

/**
 * Interstitial shown through the Unity Ads SDK for the first placement id.
 */
public class UnityInterstitialAd extends AcbInterstitialAd implements AdCallbacks.AdListener {

    public UnityInterstitialAd(AcbVendorConfig placement) {
        super(placement);
    }

    @Override public void show(Activity activity) {
        AcbLog.debug("AcbUnityInterstitialAd", "onShow: " + config.getPlacementIds()[0]);
        String placementId = config.getPlacementIds()[0];
        // If the SDK is not ready, nothing is shown and no callback fires.
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(activity, placementId);
            // The listener is added after show so display, click and close events reach this ad;
            // release removes it.
            UnityAdsManager.getInstance().addListener(config.getPlacementIds()[0], this);
        } else {
            AcbLog.debug(getClass().getSimpleName(), "Unity Ad still not ready");
        }
    }

    @Override public void release() {
        super.release();
        AcbLog.debug("AcbUnityInterstitialAd", "on Ad released");
        UnityAdsManager.getInstance().removeListener(config.getPlacementIds()[0], this);
    }

    @Override public void onAdClicked() {
        AcbLog.debug("AcbUnityInterstitialAd", "onAdClicked");
        notifyClicked();
    }

    @Override public void onAdClosed() {
        AcbLog.debug("AcbUnityInterstitialAd", "onAdClosed");
        notifyClosed();
    }

    @Override public void onAdDisplayed() {
        AcbLog.debug("AcbUnityInterstitialAd", "onAdDisplayed");
        notifyDisplayed();
    }

    /**
     * Only onAdClosed reports closing; the finish event is deliberately not forwarded.
     */
    @Override public void onAdFinished() {

    }
}
