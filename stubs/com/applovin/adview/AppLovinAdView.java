package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin's AppLovinAdView. loadNextAd answers on the main looper with an ad for
 * the zone, shown in this view, once the SDK is initialised; a tap on the loaded view is a click.
 */
public class AppLovinAdView extends FrameLayout {
    private final String zoneId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAd ad;

    public AppLovinAdView(AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.zoneId = zoneId;
        setOnClickListener(v -> {
            if (ad != null && clickListener != null) {
                clickListener.adClicked(ad);
            }
        });
    }

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Makes no network request: once the stub SDK is ready, any non-empty zone gets a new ad on
     * the next main-looper turn. The real view requests one from AppLovin and can fail for lack of
     * fill.
     */
    public void loadNextAd() {
        mainHandler.post(() -> {
            if (loadListener == null) {
                return;
            }
            if (!AppLovinSdk.isReady()) {
                loadListener.failedToReceiveAd(AppLovinErrorCodes.SDK_DISABLED);
            } else if (TextUtils.isEmpty(zoneId)) {
                loadListener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
            } else {
                ad = new AppLovinAd(zoneId);
                loadListener.adReceived(ad);
            }
        });
    }

    public void destroy() {
        ad = null;
        loadListener = null;
        clickListener = null;
    }
}
