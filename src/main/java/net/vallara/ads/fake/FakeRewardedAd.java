/*
 * Rewarded ad that shows the test dialog. Displayed is reported as soon as it is shown. Every
 * dismissal, however the dialog is closed, grants the reward and then reports closed, so rewarded
 * always comes before closed.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.content.DialogInterface;

import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.VendorConfig;

public class FakeRewardedAd extends RewardedAd {

    public FakeRewardedAd(VendorConfig config) {
        super(config);
    }

    @Override
    protected void show(Activity activity) {
        FakeAdDialog.show(activity, config.getPlacementName(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyRewarded();
                notifyClosed();
            }
        });
        notifyDisplayed();
    }
}
