/*
 * Starts Unity Ads once and keeps its GDPR consent metadata up to date. initialize() reads a game
 * id from config and, on the given background handler, initializes Unity Ads with the current
 * activity, using test mode when debug logging is on. It then pushes consent and sets the static
 * initialized flag. The caller's callback is posted back to the calling thread whether or not
 * anything was started. updateGdprConsent writes the consent flag into a Unity MetaData object on
 * the work handler thread.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import net.vallara.AcbSdk;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ThreadManager;

public class UnityAdsHelper {

    /**
     * Set only after Unity Ads has been initialized here with a current activity present.
     */
    private static volatile boolean initialized = false;

    public synchronized static boolean isInitialized() {
        return initialized;
    }

    public synchronized static void updateGdprConsent(final boolean isConsent) {
        // The work is done on the work thread, and isConsent is captured as given.
        ThreadManager.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                MetaData gdprMetaData = new MetaData(AppContext.getContext());
                String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init_gdpr", "vendor", "UNITY");
                try {
                    // The trace wraps only the set call. commit() has its own try so that a
                    // failure there is logged to Crashlytics instead of escaping on the work
                    // thread.
                    gdprMetaData.set("gdpr.consent", isConsent);
                } finally {
                    FirebaseTraceManager.endTrace(traceId);
                }

                try {
                    gdprMetaData.commit();
                } catch (Throwable e1) {
                    try {
                        CrashlyticsCore.getInstance().logException(e1);
                    } catch (Throwable e2) {
                    }

                }
            }
        });
    }


   public static synchronized void initialize(Application application, Runnable callback, Handler backgroundHandler) {
        // When already initialized, the callback runs immediately on the calling thread.
        if (initialized) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Bound to the calling thread's Looper, which is where the callback is posted later.
        final Handler mainThreadHandler = new Handler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again in the task because an earlier queued task may have finished
                    // initialization.
                    if (!initialized) {

                        Logger.debug("UnityAdCommon", "initialize");

                        // The game id comes from unityinterstitial first, then from
                        // unityrewardedvideo. If neither is set, nothing starts, initialized stays
                        // false, and the callback is still posted.
                        String gameId = ConfigManager.getString("", new String[]{"adAdapter", "unityinterstitial", "gameid"});
                        if (TextUtils.isEmpty(gameId)) {
                            gameId = ConfigManager.getString("", new String[]{"adAdapter", "unityrewardedvideo", "gameid"});
                        }
                        if (!TextUtils.isEmpty(gameId)) {
                            // If Unity Ads is already initialized by other code, this helper's
                            // flag is left false.
                            if (!UnityAds.isInitialized()) {

                                // A current activity is required. Without one, the start is
                                // skipped and a later initialize call tries again.
                                if (AppContext.getActivity() != null) {
                                    if (Logger.isDebug()) {
                                        String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init", "vendor", "UNITY");
                                        try {
                                            // The fourth argument turns on Unity's test mode, and
                                            // it is used only when debug logging is enabled.
                                            UnityAds.initialize(AppContext.getActivity(), gameId, null, true);
                                        } finally {
                                            FirebaseTraceManager.endTrace(traceId);
                                        }
                                    } else {
                                        String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init", "vendor", "UNITY");
                                        try {
                                            UnityAds.initialize(AppContext.getActivity(), gameId, null);
                                        } finally {
                                            FirebaseTraceManager.endTrace(traceId);
                                        }
                                    }
                                    updateGdprConsent(AcbSdk.getInstance().isGdprConsented());
                                    // This is reached only when initialize returns normally, so an
                                    // exception leaves the flag false for a retry.
                                    initialized = true;
                                }
                            }

                        }
                    }
                } catch (Throwable e) {
                    String msg = "init exception: " + " " + Log.getStackTraceString(e);
                    Logger.info("UnityAdCommon", msg);

                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable e1) {

                    }
                } finally {
                    // The callback is posted after every outcome, so it does not mean Unity Ads is
                    // ready.
                    if (callback != null) {
                        mainThreadHandler.post(callback);
                    }
                }
            }
        });
    }
}
