/*
 * Wraps a loaded Google Mobile Ads interstitial as the SDK's own interstitial type and forwards
 * the Google ad's lifecycle callbacks to the base class's notify methods. The constructor
 * registers the listener straight away. show() plays the ad only once it reports loaded. release()
 * detaches the listener and drops the reference, so later show() calls do nothing.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;

public class AdmobInterstitialAd extends net.vallara.ads.base.InterstitialAd {

    protected InterstitialAd interstitialAd;

    public AdmobInterstitialAd(VendorConfig placement, InterstitialAd interstitialAd) {
        super(placement);
        this.interstitialAd = interstitialAd;
        // adListener is already set here even though it is declared further down, because Java
        // runs all field initializers after super() and before the rest of the constructor body.
        this.interstitialAd.setAdListener(adListener);
    }

    @Override
    public void show(Activity activity) {
        Logger.info("AcbAdmobInterstitialAd", "show(), interstitialAd = " + interstitialAd);

        // After release() the field is null, so showing a released ad returns silently.
        if(interstitialAd == null){
            return;
        }
        Logger.info("AcbAdmobInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isLoaded());

        if (interstitialAd.isLoaded()) {
            AdmobSdkHelper.prepareShow(getConfig());
            interstitialAd.show();
        }
    }




    @Override
    public void release() {
        super.release();
        if (interstitialAd != null) {
            this.interstitialAd.setAdListener(null);
            this.adListener = null;
            interstitialAd = null;
        }
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            Logger.info("AcbAdmobInterstitialAd", "onAdClosed(), user close the Ad");

            notifyClosed();
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the app is the signal that is reported as a click.
            Logger.info("AcbAdmobInterstitialAd", "onAdLeftApplication(), user click the Ad");
            notifyClicked();
        }

        @Override
        public void onAdOpened() {
            Logger.info("AcbAdmobInterstitialAd", "onAdOpened(), Ad display");
            notifyDisplayed();
        }

        // Both onAdOpened and onAdImpression call notifyDisplayed, so a single showing can report
        // display twice.
        @Override
        public void onAdImpression() {
            notifyDisplayed();
        }
    };

}
