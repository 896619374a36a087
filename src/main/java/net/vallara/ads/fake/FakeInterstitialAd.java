/*
 * Interstitial ad that shows the test dialog. Displayed is reported as soon as the dialog is
 * shown, within the same call. Closed is reported only when the dialog is later dismissed, so
 * displayed always comes first.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.content.DialogInterface;

import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.VendorConfig;

public class FakeInterstitialAd extends InterstitialAd {

    public FakeInterstitialAd(VendorConfig config) {
        super(config);
    }

    @Override
    protected void show(Activity activity) {
        FakeAdDialog.show(activity, config.getPlacementName(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyClosed();
            }
        });
        notifyDisplayed();
    }
}
