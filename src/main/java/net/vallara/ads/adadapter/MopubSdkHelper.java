/*
 * Starts the MoPub SDK once per process, pushes the app's GDPR consent into it, and sets up
 * bidding child adapters for MoPub interstitial and banner adapters. initialize() resolves an app
 * id from config, runs MoPub.initializeSdk on the given background handler, and posts the caller's
 * callback back to the thread that called initialize. The static initialized and initializing
 * flags are set from that thread and from the SDK's completion listener. loadBidding builds one
 * child adapter per biddingIds entry and routes each child's result to the parent's
 * notifyAdsLoaded or onBidFailed. updateGdprConsent runs on the main thread and does nothing until
 * MoPub reports itself initialized.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentData;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.AcbSdk;
import net.vallara.ads.adadapter.MopubBannerAdapter.MopubBannerAdapter;
import net.vallara.ads.adadapter.MopubInterstitialAdapter.MopubInterstitialAdapter;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.base.stats.AnalyticsLogger;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.common.util.ThreadManager;

public class MopubSdkHelper {
    private static volatile boolean initialized = false;
    /**
     * initializing marks a start that has begun but not yet finished, so a second queued task does
     * not call initializeSdk again. Both flags are volatile because different threads write and
     * read them.
     */
    private static volatile boolean initializing = false;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initialize(Application application, Runnable callback, Handler backgroundHandler) {
        // When already initialized, the callback runs synchronously on the calling thread instead
        // of being posted.
        if (initialized) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // The app id is looked up under three keys in order (mopubnative, mopubbanner,
        // mopubinterstitial), and the first non-empty one wins. For example, an empty native id
        // and a banner id of "x" give "x", and the interstitial key is never read.
        String mopubId = ConfigManager.getString("", new String[]{"adAdapter", "mopubnative", "appid"});
        if (TextUtils.isEmpty(mopubId)) {
            mopubId = ConfigManager.getString("", new String[]{"adAdapter", "mopubbanner", "appid"});
        }
        if (TextUtils.isEmpty(mopubId)) {
            mopubId = ConfigManager.getString("", new String[]{"adAdapter", "mopubinterstitial", "appid"});
        }

        // With no id, the callback runs at once and initialized stays false, so a later call looks
        // up the config again.
        if (TextUtils.isEmpty(mopubId)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        final String mopubIdFinal = mopubId;

        final SdkInitializationListener InitSdkListener = new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Consent is pushed only from the completion listener, because updateGdprConsent
                // skips its work until MoPub.isSdkInitialized() is true.
                updateGdprConsent(AcbSdk.getInstance().isGdprConsented());

                initialized = true;
                initializing = false;
                AnalyticsLogger.logEvent("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH");
            }
        };

        // new Handler() binds to the calling thread's Looper, so initialize must be called on a
        // thread that has one. The callback is posted back there.
        final Handler mainThreadHandler = new Handler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flags are checked again when the task runs, because an earlier queued
                    // task may already have started or finished initialization.
                    if (!initialized && !initializing) {

                        Logger.debug("MopubAdCommon", "initialize");
                        String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init", "vendor", "MOPUB");
                        try {
                            SdkConfiguration sdkConfiguration =
                                new SdkConfiguration.Builder(mopubIdFinal).build();
                            MoPub.initializeSdk(application.getApplicationContext(), sdkConfiguration, InitSdkListener);
                        } finally {
                            // The trace covers only the initializeSdk call, not the asynchronous
                            // completion that follows.
                            FirebaseTraceManager.endTrace(traceId);
                        }

                        // This is set only after initializeSdk returns. If that call throws,
                        // initializing stays false and a later initialize can try again.
                        initializing = true;
                    }
                } catch (Throwable e) {
                    String msg = "init exception: " + " " + Log.getStackTraceString(e);
                    Logger.info("MopubAdCommon", msg);

                    try {
                        // A failure inside Crashlytics is swallowed so that the finally block
                        // still posts the callback.
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable e1) {

                    }
                } finally {
                    // The callback is posted after success, failure or skip alike, and possibly
                    // before MoPub's listener fires, so it does not guarantee that initialized is
                    // true.
                    if (callback != null) {
                        mainThreadHandler.post(callback);
                    }
                }
            }
        });
    }


    /**
     * adapter must be a MopubInterstitialAdapter or a MopubBannerAdapter. Any other type falls
     * into the banner branch and fails at the cast.
     */
    public static void loadBidding(final Context context, VendorConfig placement, final AdAdapter adapter) {
        List<AdAdapter> biddingAdapters = new ArrayList<>();
        List<Map> biddingIds = MapUtils.getList(placement.getExtras(), "biddingIds");
        if (biddingIds != null && biddingIds.size() > 0) {
            for (int i = 0; i < biddingIds.size(); i++) {
                Map<String, Object> biddingId = biddingIds.get(i);
                // Each entry map and its "ids" list are changed directly. "biddingIds" is set to
                // "MOPUB", and the parent's first placement id is appended if it is absent; for
                // example, ids ["a"] with placement id "p" becomes ["a","p"].
                biddingId.put("biddingIds", "MOPUB");

                List<String> list = (List<String>) biddingId.get("ids");
                if (!list.contains(placement.getPlacementIds()[0])) {
                    list.add(placement.getPlacementIds()[0]);
                }
                // The child config inherits the parent's placement name, settings and source.
                VendorConfig biddingPlacement = VendorConfig.create(biddingId, placement.getPlacementName(), placement.getSettings());
                biddingPlacement.setSource(placement.getSource());

                AdAdapter biddingAdapter = AdAdapter.create(context, biddingPlacement);
                if (biddingAdapter != null) {
                    biddingAdapter.setListener(new AdAdapter.AdapterListener() {
                        @Override
                        public void onLoaded(AdAdapter acbAdapter, List<Ad> ads, AdError error) {
                            // Success requires non-null ads and a null error. Every other case,
                            // including null ads with a null error, goes to onBidFailed with that
                            // error value.
                            if (ads != null && error == null) {
                                if (adapter instanceof MopubInterstitialAdapter) {
                                    ((MopubInterstitialAdapter) adapter).notifyAdsLoaded(ads);
                                } else {
                                    ((MopubBannerAdapter) adapter).notifyAdsLoaded(ads);
                                }
                            } else {
                                if (adapter instanceof MopubInterstitialAdapter) {
                                    ((MopubInterstitialAdapter) adapter).onBidFailed(error);
                                } else {
                                    ((MopubBannerAdapter) adapter).onBidFailed(error);
                                }
                            }
                        }

                    });
                    biddingAdapters.add(biddingAdapter);
                } else {
                    Logger.error("MopubAdCommon", biddingPlacement.getVendorName() + " create failed!");
                }

            }
        }
        //set biddingAdapter to adapter
        if (adapter instanceof MopubInterstitialAdapter) {
            ((MopubInterstitialAdapter) adapter).setBiddingAdapters(biddingAdapters);
            // The list is set even when it is empty, so a placement without biddingIds leaves the
            // parent with no bid adapters.
            Logger.error("MopubAdCommon", "hasBidVendorAdapter: " + ((MopubInterstitialAdapter) adapter).hasBidVendorAdapter());
        } else {
            ((MopubBannerAdapter) adapter).setBiddingAdapters(biddingAdapters);
            Logger.error("MopubAdCommon", "hasBidVendorAdapter: " + ((MopubBannerAdapter) adapter).hasBidVendorAdapter());
        }
    }

    /**
     * The consent actually applied is read from getGdprConsentStatus(): 1 grants, and any other
     * value revokes. It is applied only while MoPub says GDPR applies.
     */
    public synchronized static void updateGdprConsent(final boolean isConsent) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (MoPub.isSdkInitialized()) {
                    final PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
                    if (personalInformationManager != null) {
                        // gdprApplies() returns a Boolean that may be null, and null is treated as
                        // GDPR not applying.
                        if (personalInformationManager.gdprApplies() != null && personalInformationManager.gdprApplies()) {

                            String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init_gdpr", "vendor", "MOPUB");
                            try {
                                if (AcbSdk.getInstance().getGdprConsentStatus() == 1) {
                                    personalInformationManager.grantConsent();
                                } else {
                                    personalInformationManager.revokeConsent();
                                }
                            } finally {
                                FirebaseTraceManager.endTrace(traceId);
                            }
                            if (AcbSdk.getInstance().getGdprConsentStatus() == 1) {
                                personalInformationManager.grantConsent();
                            } else {
                                personalInformationManager.revokeConsent();
                            }
                        }

                        // The consent data and links are logged whether or not GDPR applies,
                        // provided the manager exists.
                        ConsentData consentData = personalInformationManager.getConsentData();
                        Logger.debug("MopubAdCommon", "Mopub is collect " + MoPub.canCollectPersonalInformation());
                        Logger.debug("MopubAdCommon", consentData.getCurrentPrivacyPolicyLink());
                        Logger.debug("MopubAdCommon", consentData.getCurrentVendorListLink());

                    } else {
                        String msg = "PersonalInfoManager is empty";
                        Logger.debug("MopubAdCommon", msg);

                    }
                } else {
                    String msg = "Mopub is not initialized!!!";
                    Logger.debug("MopubAdCommon", msg);
                }

            }
        });
    }

}
