/*
 * Keeps one banner ad docked to the bottom of the activity's content view. It is shown only after
 * the guide and splash flags are set and config enables it. Callers set the activity and both
 * flags before loadBanner, which does its work on the UI thread: it picks a placement from
 * JsBridge, builds an ExpressAdView with a custom layout, attaches an empty container and then
 * prepares the ad. adListener moves the view into that container when an ad is ready, and after
 * each load result it schedules another prepare. The first shown ad triggers a relayout and a
 * JsBridge notification.
 */
package h5adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.utils.Logger;
import com.spear.jewelbreaker.R;

import h5adapter.core.ThreadUtils;

import net.vallara.ads.base.ContainerView;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.expressad.ExpressAdView;

public class BannerAdManager {

    private final static String TAG = "BannerAdManager";

    private ExpressAdView bannerView;
    private FrameLayout bannerContainer;

    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance publish a
     * fully built instance to other threads.
     */
    private volatile static BannerAdManager INSTANCE;
    private Activity activity;
    private boolean guideComplete;
    private boolean splashComplete;
    /**
     * Starts true and is set false on the first onAdShown and never reset, so later shows skip the
     * relayout and JsBridge.onBannerShown.
     */
    private boolean firstShow = true;

    private BannerAdManager() {
    }

    public static BannerAdManager getInstance() {
        if (INSTANCE == null) {
            synchronized(BannerAdManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BannerAdManager();
                }
            }
        }

        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onGuideComplete() {
        this.guideComplete = true;
    }

    public void onSplashComplete() {
        this.splashComplete = true;
    }

    public void loadBanner() {
        ThreadUtils.runOnUiThreadIfNeeded(new Runnable() {

            @Override
            public void run() {
                // The gates are read when the runnable runs on the UI thread, not when loadBanner
                // is called, so flags set in between still count.
                if (!guideComplete) {
                    Logger.debug(TAG, "banner not enable as guide not complete");
                    return;
                }

                if (!splashComplete) {
                    Logger.debug(TAG, "banner not enable as splash not complete");
                    return;
                }

                // Config defaults to false, so the banner stays off unless
                // Application/Banner/Enable is true; both placement names are deactivated,
                // whichever one the version check would pick.
                if (!ConfigManager.getBoolean(false, "Application", "Banner", "Enable")) {
                    ExpressAdManager.getInstance().deactivate("Banner", "NewBanner");
                    Logger.debug(TAG, "banner not enable as config");
                    return;
                }

                // activity is null until setActivity has been called.
                if (activity == null || activity.isFinishing()) {
                    Logger.debug(TAG, "AppActivity is null or isFinishing");
                    return;
                }

                String placement;
                if (JsBridge.getInstance().isNewVersion()) {
                    placement = "NewBanner";
                } else {
                    placement = "Banner";
                }

                ExpressAdManager.getInstance().activate(placement);
                Logger.debug(TAG, "load banner ad with placement " + placement);

                bannerView = new ExpressAdView(activity, placement, "");

                bannerView.setAutoSwitchAd(3);

                // Maps the views of express_item_layout for the ad; icon and title ids come from
                // the Facebook SDK's R class, the rest from the app's.
                ContainerView.ContentLayout customLayout = new ContainerView.ContentLayout(R.layout.express_item_layout)
                        .setIconViewId(com.facebook.R.id.icon)
                        .setTitleViewId(com.facebook.R.id.title)
                        .setSubtitleViewId(R.id.subtitle)
                        .setActionViewId(R.id.action)
                        .setChoiceViewId(R.id.choice);

                bannerView.setCustomLayout(customLayout);

                LayoutInflater inflater = activity.getLayoutInflater();
                // The parent is passed with attachToRoot false, so layout params are resolved
                // against the content view without adding the container; it is added below with
                // bottom gravity.
                bannerContainer = (FrameLayout)inflater.inflate(R.layout.banner_ad_container, activity.findViewById(android.R.id.content), false);

                // Full width, with the height taken from the banner_ad_height dimension in pixels.
                final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.banner_ad_height)
                );

                param.gravity = Gravity.BOTTOM;

                ((FrameLayout) activity.findViewById(android.R.id.content)).addView(bannerContainer, param);

                bannerView.setExpressAdViewListener(new ExpressAdView.ExpressAdViewListener() {

                    @Override
                    public void onAdShown(ExpressAdView adView) {
                        Logger.debug(TAG, "AppActivity banner onAdShown");
                        CCNativeAPIProxy.logEvent("Banner_Ad_Shown", false, true, new String[0]);
                        // Only the first shown ad of the manager's life does the relayout and
                        // notifies JsBridge.
                        if (firstShow) {
                            adView.requestLayout();
                            firstShow = false;

                            JsBridge.getInstance().onBannerShown();
                        }
                    }

                    @Override
                    public void onAdSwitching(ExpressAdView adView) {
                        Logger.debug(TAG, "AppActivity banner onAdSwitching");
                        CCNativeAPIProxy.logEvent("Banner_Ad_Switched", true, true, new String[0]);
                    }
                });

                // bannerContainer is already assigned and attached here, which onCpmShow relies
                // on.
                bannerView.prepare(adListener);
            }
        });
    }

    /**
     * Shared callback, used by the first prepare in loadBanner and by every delayed retry in
     * onLoadResult.
     */
    private ExpressAdView.ShowCallback adListener = new ExpressAdView.ShowCallback() {
        @Override
        public void onCpmShow(ExpressAdView adView, float v) {
            Logger.debug(TAG, "AppActivity banner onAdReady");
            // Clearing first detaches bannerView if it is already in the container from an earlier
            // onCpmShow; Android's addView throws when a view still has a parent.
            bannerContainer.removeAllViews();

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            bannerContainer.addView(bannerView, param);
        }

        @Override
        public void onLoadResult(final ExpressAdView adView, AdError adError) {
            // Whatever adError holds, every load result schedules another prepare on the same view
            // after RequestInterval milliseconds, 5000 when unset.
            Logger.debug(TAG, "AppActivity banner onPrepareAdFailed, error is " + adError);

            // Retry after the configured interval
            ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.prepare(adListener);
                }
            }, ConfigManager.getInt(5000, "Application", "Banner", "RequestInterval"));
        }
    };

    /**
     * Only the ad view is destroyed; the container stays attached to the content view and the
     * guide, splash and firstShow flags keep their values.
     */
    public void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }
}
