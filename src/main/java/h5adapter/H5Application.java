/*
 * Sets up the game at app start. It gates crash reporting behind privacy consent and starts the
 * vendor SDK, whose callback routes SDK events to Firebase Analytics and activates the ad
 * placements. It then refreshes the account token, saves attribution results to a named preference
 * file and runs the hot-update steps. attachBaseContext runs before onCreate, so ConfigManager is
 * initialised before any config read here, including the banner check in initAds. Attribution data
 * reaches storage through a broadcast receiver, not as a direct return value.
 */
package h5adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.AppPermissions;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.app.framework.Privacy;
import com.tormerio.commons.attribution.appsflyer.AppsFlyerHelper;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.storage.PreferenceHelper;
import com.tormerio.commons.utils.Logger;

import h5adapter.account.status.AccountManager;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import net.vallara.AdSwitch;
import net.vallara.SdkManager;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.rewarded.RewardedVideoManager;
import net.vallara.autopilot.AutopilotSdk;

import org.cocos2dx.javascript.AppActivity;

public class H5Application extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics starts at once only if consent is already accepted. Otherwise a listener
        // starts it on a change to ACCEPTED and ignores any other new state.
        if (Privacy.getConsentState() == Privacy.ConsentState.ACCEPTED) {
            initCrashlytics();
        } else {
            Privacy.addConsentListener(new Privacy.ConsentListener() {
                @Override
                public void onConsentChanged(Privacy.ConsentState oldState, Privacy.ConsentState newState) {
                    if (newState == Privacy.ConsentState.ACCEPTED) {
                        initCrashlytics();
                    }
                }
            });
        }

        // The listener body runs only once the SDK reports it is initialised, so the event bridge
        // and ad activation wait for that. The calls after this block run without waiting.
        SdkManager.getInstance().init(this, new SdkManager.InitListener() {
            @Override
            public void onInitialized() {
                SdkManager.getInstance().setEventListener(new SdkManager.EventListener() {
                    @Override
                    public void onEvent(String event, Bundle params) {
                        FirebaseAnalytics.getInstance(H5Application.this).logEvent(event, params);
                    }
                });

                initAds();
                // Runs inside the same callback after initAds, so the switch is disabled only once
                // the SDK is ready and the placements are activated.
                AdSwitch.getInstance().setEnabled(false);
            }
        });
        AutopilotSdk.initialize(this);


        AccountManager.getInstance().refreshToken();


        // The receiver is registered before AppsFlyerHelper.init, so a result broadcast sent once
        // init has started already has a listener.
        registerAppsFlyerReceiver();
        AppsFlyerHelper.init(this);

        initReserved();

        HotUpdateManager.getInstance().onUpgrade();
        HotUpdateManager.getInstance().tryHotUpdate();
        CCNativeAPIProxy.updateFiles();

    }

    /**
     * Can be reached from onCreate or from the consent listener. It builds a Fabric with only the
     * Crashlytics kit and debugging turned off.
     */
    private void initCrashlytics() {
        Fabric fabric = new Fabric.Builder(H5Application.this)
                .kits(new Kit[]{new Crashlytics()})
                .debuggable(false)
                .build();
        Fabric.with(fabric);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before MultiDex.install, and before onCreate and every config read there.
        ConfigManager.init(true);
        MultiDex.install(this);
    }

    /**
     * Saves the attribution result into the "h5_game_prefer" file whenever the matching broadcast
     * arrives.
     */
    private void registerAppsFlyerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hs.app.appsflyer.result");
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Checks the action again even though the filter lists only this one.
                if ("hs.app.appsflyer.result".equals(intent.getAction())) {
                    AppsFlyerHelper.AttributionResult resultWrapper = AppsFlyerHelper.getResult(H5Application.this);
                    Logger.log("onReceive event HS_APPSFLYER_RESULT, publish data = " + resultWrapper);
                    // A null result stores nothing and leaves any earlier values in place.
                    if (resultWrapper == null) {
                        return;
                    }
                    PreferenceHelper preferenceHelper = PreferenceHelper.create(H5Application.this, "h5_game_prefer");

                    // The install type is always overwritten with its enum name. The fields below
                    // are written only when non-empty, so a result with an empty campaign keeps
                    // whatever "key_campaign" held before.
                    preferenceHelper.putString("key_istall_type", resultWrapper.getInstallType().name());

                    String media_source = resultWrapper.getMediaSource();
                    if (!TextUtils.isEmpty(media_source)) {
                        preferenceHelper.putString("key_media_source", media_source);
                    }

                    String campaign_id = resultWrapper.getCampaignId();
                    if (!TextUtils.isEmpty(campaign_id)) {
                        preferenceHelper.putString("key_campaign_id", campaign_id);
                    }

                    String campaign = resultWrapper.getCampaign();
                    if (!TextUtils.isEmpty(campaign)) {
                        preferenceHelper.putString("key_campaign", campaign);
                    }

                    String agency = resultWrapper.getAgency();
                    if (!TextUtils.isEmpty(agency)) {
                        preferenceHelper.putString("key_agency", agency);
                    }

                    String adset = resultWrapper.getAdset();
                    if (!TextUtils.isEmpty(adset)) {
                        preferenceHelper.putString("key_adset", adset);
                    }

                    String adsetid = resultWrapper.getAdsetId();
                    if (!TextUtils.isEmpty(adsetid)) {
                        preferenceHelper.putString("key_adsetID", adsetid);
                    }
                }
            }
        };

        // Because a permission is passed, only senders holding it can deliver this broadcast. The
        // null handler makes onReceive run on the main thread.
        registerReceiver(receiver, intentFilter, AppPermissions.getReceiverPermission(this), null);
    }

    @Override
    protected String getConfigFileName() {
        return "config-r.ya";
    }

    private void initReserved() {

    }


    /**
     * The rewarded and interstitial placements are always activated. The banner is activated only
     * when Application/Banner/Enable is true in config, which defaults to false when the value is
     * absent.
     */
    private void initAds() {

        RewardedVideoManager.getInstance().activate(
                "RewardedVideo",
                "NewRewardedVideo"
        );
        InterstitialAdManager.getInstance().activate(new String[]{
                "Interstitial",
                "NewInterstitial"
        });

        if (ConfigManager.getBoolean(false, new String[]{"Application", "Banner", "Enable"})) {
            ExpressAdManager.getInstance().activate(
                    "Banner",
                    "NewBanner"
            );
        }
        // Registers AppActivity with the rewarded video manager after its placements have been
        // activated.
        RewardedVideoManager.getInstance().setRegisteredClasses(AppActivity.class);
    }
}
