/*
 * Shows a Unity Ads interstitial for the config's first placement id and relays Unity's callbacks,
 * which arrive through UnityAdsManager, as clicked, closed and displayed notifications. The ad
 * registers itself with the manager only when it is actually shown, and release removes that
 * registration.
 */
package net.vallara.ads.adadapter.UnityInterstitialAdapter;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

import net.vallara.ads.adadapter.unity.UnityAdsManager;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.AdCallbacks;
import net.vallara.ads.common.util.Logger;

public class UnityInterstitialAd extends InterstitialAd implements AdCallbacks.AdListener {

    public UnityInterstitialAd(VendorConfig placement) {
        super(placement);
    }

    @Override protected void show(Activity activity) {
        Logger.debug("AcbUnityInterstitialAd", "onShow: " + config.getPlacementIds()[0]);
        String placementId = config.getPlacementIds()[0];
        // When the placement is not ready nothing is shown and no listener is added, so no
        // callbacks follow.
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(activity, placementId);
            // Registered under the same first placement id that release later uses to remove it.
            UnityAdsManager.getInstance().addListener(config.getPlacementIds()[0], this);
        } else {
            Logger.debug(getClass().getSimpleName(), "Unity Ad still not ready");
        }
    }

    @Override public void release() {
        super.release();
        Logger.debug("AcbUnityInterstitialAd", "on Ad released");
        UnityAdsManager.getInstance().removeListener(config.getPlacementIds()[0], this);
    }

    @Override public void onAdClicked() {
        Logger.debug("AcbUnityInterstitialAd", "onAdClicked");
        notifyClicked();
    }

    @Override public void onAdClosed() {
        Logger.debug("AcbUnityInterstitialAd", "onAdClosed");
        notifyClosed();
    }

    @Override public void onAdDisplayed() {
        Logger.debug("AcbUnityInterstitialAd", "onAdDisplayed");
        notifyDisplayed();
    }

    @Override public void onAdFinished() {

    }
}
