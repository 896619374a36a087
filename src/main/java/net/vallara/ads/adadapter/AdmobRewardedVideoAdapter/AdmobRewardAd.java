package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.BaseRewardAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.AdLog;

public class AdmobRewardAd extends BaseRewardAd {

    private RewardedAd rewardedAd;

    /**
     * Wraps an already loaded RewardedAd; each instance is shown through show2().
     */
    public AdmobRewardAd(VendorConfig acbAdapter, RewardedAd rewardedAd) {
        super(acbAdapter);
        this.rewardedAd = rewardedAd;
    }

    @Override
    public void show2(Activity activity) {
        AdLog.info("AcbAdmobRewardAd",  "show(), AcbAdmobRewardedVideoAd show ");

        // Must run before show() so the helper sees this ad's vendor config at display time.
        AdmobSdkHelper.prepareShow(getVendorConfig());

        // A new callback is attached on every show, so each call reports only its own events.
        rewardedAd.show(activity, new RewardedAdCallback() {

            @Override
            public void a() {
                AdLog.debug("AcbAdmobRewardAd", "onRewardedAdOpened");
                notifyAdDisplayed();
            }

            @Override
            public void b() {
                AdLog.debug("AcbAdmobRewardAd", "onRewardedAdClosed");
                notifyAdClosed();
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                AdLog.debug("AcbAdmobRewardAd", "onUserEarnedReward");
                notifyRewarded();
            }

            @Override
            public void onRewardedAdFailedToShow(int error) {
                AdLog.debug("AcbAdmobRewardAd", "onRewardedAdFailedToShow");
                // Unlike the load failure, this message does not include the vendor's error code.
                AdError adError = AdErrorFactory.fromVendor("AcbAdmobRewardAd", "Rewarded Ad Failed To Show");
                notifyShowFailed(adError);
            }
        });
    }

}
