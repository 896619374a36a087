package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Activity;

import com.google.android.gms.ads.d.c_2;

import net.vallara.ads.adadapter.AdmobFacebookMediationHandle;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.RewardAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.AdLog;

public class RewardedVideoAd extends RewardAd {

    private static final String TAG = "a";
    private com.google.android.gms.ads.d.b_2 rewardedAd;

    public RewardedVideoAd(VendorConfig adData, com.google.android.gms.ads.d.b_2 ad) {
        super(adData);
        rewardedAd = ad;
    }


    @Override
    public void showAd(Activity activity) {
        AdLog.info(TAG, "show(), AcbDfpRewardedVideoAd show ");
        AdmobFacebookMediationHandle.prepareShow(getVendorConfig());
        // Callbacks map as follows: a() is displayed, a(item) is rewarded, b() is closed, and
        // a(int) is show failed. The error code is not included in the failure message.
        rewardedAd.a(activity, new c_2() {
            @Override
            public void a() {

                notifyDisplayed();
            }

            @Override
            public void a(com.google.android.gms.ads.d.a_2 rewardItem) {
                notifyRewarded();
            }

            @Override
            public void b() {
                notifyClosed();
            }

            @Override
            public void a(int errorCode) {
                notifyShowFailed(AdErrors.create(TAG, "Rewarded Ad Failed To Show"));
            }
        });
    }

}
