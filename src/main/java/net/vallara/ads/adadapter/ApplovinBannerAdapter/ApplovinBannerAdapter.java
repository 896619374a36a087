/*
 * Loads one AppLovin banner or MREC view for a vendor config and delivers it as an
 * ApplovinBannerAd. onLoad fails fast if there is no placement id or the network is not allowed.
 * It then creates the view on the main handler, sized from the config's banner height. A second
 * posted runnable binds the load listener, sets the layout and starts the load. On success the
 * listener hands adView to the wrapper and nulls the field, so cancel only destroys a view that
 * was never delivered.
 */
package net.vallara.ads.adadapter.ApplovinBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ApplovinSdkHelper;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;

public class ApplovinBannerAdapter extends AdAdapter {

    private static String logTag = ApplovinBannerAdapter.class.getSimpleName();

    private AppLovinAdView adView;
    private String requestId;

    public ApplovinBannerAdapter(Context context, VendorConfig adSpace) {
        super(context, adSpace);
    }

    /**
     * Always returns true, without checking whether the AppLovin library is present.
     */
    public static boolean initSDK(final Context context) {
        return true;
    }

    public static void initializeSDK(final Application application, final Runnable initializeRunnable) {
        ApplovinSdkHelper.initialize(application, initializeRunnable, ThreadManager.getInstance().getWorkHandler());
    }


    @Override
    protected boolean isSdkInitialized() {
        return ApplovinSdkHelper.isInitialized();
    }

    @Override
    public void configure() {
        // Defaults are 3600 (60 * 60), 4 and 1.
        vendorConfig.setDefaults(60 * 60, 4, 1);
    }


    @Override
    public void onLoad() {
        //no placement
        if (vendorConfig.getPlacementIds().length <= 0) {
            AdError adError = AdErrors.of(15);
            notifyLoadFailed(adError);
            return;
        }
        if (!NetworkUtils.isNetworkAllowed(context, vendorConfig.getNetworkRequirement())) {
            AdError adError = AdErrors.of(14);
            notifyLoadFailed(adError);
            return;
        }

        // A Handler made with no arguments binds to the calling thread's Looper, so onLoad must be
        // called on a thread with a Looper, and the inner runnable later runs on that thread.
        final Handler handler = new Handler();

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                //根据adspace 创建指定大小的adView

                final AppLovinAdSize size;
                // Only a height of exactly 50 maps to BANNER; any other height, such as 90 or 250,
                // gets MREC.
                if (vendorConfig.getBannerSize().getHeight() == 50) {
                    size = AppLovinAdSize.BANNER;

                } else {
                    size = AppLovinAdSize.MREC;

                }

                // The first placement id is passed to the view; later ids are not used here.
                adView = new AppLovinAdView(
                        size,
                        vendorConfig.getPlacementIds()[0],
                        context);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Catching Throwable turns any failure while binding, laying out or
                        // starting the load into a code-9 load failure carrying the stack trace,
                        // rather than an exception escaping the handler.
                        try {
                            bindAdLoadListener();
                            // Width fills the parent, and height is the chosen size's height
                            // converted from dp to pixels, e.g. 50 dp for BANNER.
                            adView.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            AppLovinSdkUtils.dpToPx(context, size.getHeight())
                                    )
                            );
                            // The timer and trace start just before loadNextAd, so both come
                            // before either listener callback.
                            markLoadStart();
                            requestId = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "APPLOVINBANNER");
                            adView.loadNextAd();
                        } catch (Throwable throwable) {

                            AdError adError = AdErrors.of(9,
                                    "Unexpected exception " + (throwable == null ? "exception=null" : Log.getStackTraceString(throwable))
                            );
                            notifyLoadFailed(adError);
                        }
                    }
                });

            }
        });
    }

    private void bindAdLoadListener() {
        adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                FirebaseTraceManager.endTrace(requestId);
                // The handoff is posted to the main handler. The view is wrapped, its load
                // listener removed and the field nulled before notifyAdsLoaded, so ownership
                // passes to ApplovinBannerAd.
                ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(logTag, "Banner loaded" + Looper.myLooper().getThread().getName());
                        List<ExpressAd> adList = new ArrayList<ExpressAd>();
                        ApplovinBannerAd adViewHolder = new ApplovinBannerAd(vendorConfig, adView);
                        adList.add(adViewHolder);
                        //清空adView的监听
                        adView.setAdLoadListener(null);
                        adView = null;
                        notifyAdsLoaded(adList);

                    }
                });
            }

            @Override
            public void failedToReceiveAd(int i) {
                // Failure is reported directly on the callback's thread and adView is kept, so a
                // later cancel can still destroy it.
                FirebaseTraceManager.endTrace(requestId);
                Logger.debug(logTag, "Banner failed to load with error code " + i);
                // The message comes from ApplovinSdkHelper for the numeric code; the code itself
                // is only logged above.
                AdError acbError = AdErrors.of("Applovin banner", ApplovinSdkHelper.getErrorMessage(i));
                notifyLoadFailed(acbError);
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        // Destruction is posted to the same main handler as the success handoff, so once the view
        // has been delivered this runnable finds adView null and leaves it alone.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null){
                    adView.setAdLoadListener(null);
                    adView.destroy();
                }
            }
        });
    }
}
