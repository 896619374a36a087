/*
 * Wraps an already loaded ad as an interstitial. The constructor takes over the wrapped ad's show
 * listener and forwards only its clicks. Cpm, expiry and release are delegated to the wrapped ad.
 * show puts the ad's view into a full-screen dialog through showFullScreen, which subclasses reuse
 * with their own view, and dismissing that dialog reports closed.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.AdError;

/**
 * An express ad shown as an interstitial: its view fills a full-screen dialog, which the user
 * closes with back; the wrapped ad's clicks are this ad's clicks.
 */
public class ExpressInterstitialAd extends InterstitialAd {
    private final Ad ad;

    public ExpressInterstitialAd(VendorConfig config, ExpressAd expressAd) {
        this(config, (Ad) expressAd);
    }

    /**
     * Accepts any Ad so NativeInterstitialAd can pass a NativeAd. The public constructor limits
     * outside callers to ExpressAd, which the base show() casts to.
     */
    protected ExpressInterstitialAd(VendorConfig config, Ad ad) {
        super(config);
        this.ad = ad;
        // Replaces any listener already set on the wrapped ad. Its shown, closed and failure
        // events are dropped because this ad reports its own from the dialog.
        ad.setListener(new ShowListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onClicked() {
                notifyClicked();
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onShowFailed(AdError error) {
            }
        });
    }

    @Override
    protected void show(Activity activity) {
        showFullScreen(activity, ((ExpressAd) ad).getView(activity));
    }

    /**
     * Shows the view in a full-screen dialog: displayed now, closed when the dialog goes.
     */
    protected void showFullScreen(Activity activity, View view) {
        // A view can have only one parent; setContentView would throw IllegalStateException if the
        // view were still in another group, for example from an earlier show.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyClosed();
            }
        });
        dialog.show();
        // Reported right after dialog.show returns, not when the view is first drawn.
        notifyDisplayed();
    }

    @Override
    public float getCpm() {
        return ad.getCpm();
    }

    @Override
    public boolean isExpired() {
        return ad.isExpired();
    }

    @Override
    public void release() {
        // This ad's own state is released first, then the wrapped ad's.
        super.release();
        ad.release();
    }
}
