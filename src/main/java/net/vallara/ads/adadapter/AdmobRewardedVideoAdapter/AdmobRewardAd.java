/*
 * Wraps an AdMob rewarded ad that has already loaded and turns AdMob's show callbacks into the
 * base rewarded-ad notifications. show() first prepares the vendor config through AdmobSdkHelper.
 * It then passes the activity to RewardedAd.show with one callback. That callback maps open,
 * close, earned reward and show failure to notifyDisplayed, notifyClosed, notifyRewarded and
 * notifyShowFailed. The adapter creates these instances only after a load succeeds.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;

public class AdmobRewardAd extends net.vallara.ads.base.RewardedAd {

    private RewardedAd rewardedAd;

    /**
     * Wraps an already loaded RewardedAd; each instance is shown through show().
     */
    public AdmobRewardAd(VendorConfig config, RewardedAd rewardedAd) {
        super(config);
        this.rewardedAd = rewardedAd;
    }

    @Override
    protected void show(Activity activity) {
        Logger.info("AcbAdmobRewardAd",  "show(), AcbAdmobRewardedVideoAd show ");

        // prepareShow runs before rewardedAd.show, so whatever it sets for this config is already
        // in place when the ad opens.
        AdmobSdkHelper.prepareShow(getConfig());

        rewardedAd.show(activity, new RewardedAdCallback() {

            @Override
            public void onRewardedAdOpened() {
                Logger.debug("AcbAdmobRewardAd", "onRewardedAdOpened");
                notifyDisplayed();
            }

            @Override
            public void onRewardedAdClosed() {
                Logger.debug("AcbAdmobRewardAd", "onRewardedAdClosed");
                notifyClosed();
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                Logger.debug("AcbAdmobRewardAd", "onUserEarnedReward");
                notifyRewarded();
            }

            @Override
            public void onRewardedAdFailedToShow(int error) {
                Logger.debug("AcbAdmobRewardAd", "onRewardedAdFailedToShow");
                // The integer error from AdMob is not put into the AdError, so every show failure
                // reports this same fixed message whatever the code.
                AdError adError = AdErrors.of("AcbAdmobRewardAd", "Rewarded Ad Failed To Show");
                notifyShowFailed(adError);
            }
        });
    }

}
