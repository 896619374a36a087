/*
 * Wraps a loaded Google rewarded ad and relays its show-time events to the base RewardedAd
 * notifications. Opening maps to displayed, an earned reward to rewarded, closing to closed, and a
 * show failure to show-failed. AdmobSdkHelper.prepareShow runs with this ad's config before the
 * Google show call.
 */
package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;

public class RewardedVideoAd extends RewardedAd {

    private static final String TAG = "a";
    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;

    public RewardedVideoAd(VendorConfig adData, com.google.android.gms.ads.rewarded.RewardedAd ad) {
        super(adData);
        rewardedAd = ad;
    }


    @Override
    protected void show(Activity activity) {
        Logger.info(TAG, "show(), AcbDfpRewardedVideoAd show ");
        // Runs before show so the helper has this ad's config when the Google ad opens.
        AdmobSdkHelper.prepareShow(getConfig());
        // The error code is not included in the show failure message.
        rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {

                notifyDisplayed();
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                notifyRewarded();
            }

            @Override
            public void onRewardedAdClosed() {
                notifyClosed();
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                notifyShowFailed(AdErrors.of(TAG, "Rewarded Ad Failed To Show"));
            }
        });
    }

}
