/*
 * Queues preloaded interstitial ads and shows them one at a time, relaying show, click and close
 * events to JS through JsBridge. loadInterstitial runs one loader at a time, and its results are
 * appended to adList. showInterstitial takes the first queued ad, marks it as currentAd, shows it
 * on the UI thread and then starts another load. A main-thread message a second after showing
 * treats the ad as closed unless cancelPendingCheck removes it first; otherwise onActivityResume
 * sends the owed close and releases currentAd. showRestartInterstitial shows an ad on return from
 * the home key, gated by config, enableRound, the time since the last close and whether any ad is
 * already showing.
 */
package h5adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.utils.Logger;

import h5adapter.core.HomeKeyListener;
import h5adapter.core.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AdAudioController;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.interstitialad.InterstitialAdLoader;

public class InterstitialAdManager {

    private final static String TAG = "InterstitialAdManager";

    private volatile static InterstitialAdManager INSTANCE;

    /**
     * Non-null while a loader exists; loadInterstitial returns early until onAdFailed sets it back
     * to null.
     */
    private InterstitialAdLoader loadingAd;
    /**
     * The ad being shown. While it is non-null, both show paths refuse to start another ad;
     * releaseCurrentAd clears it.
     */
    private Ad currentAd;
    private ArrayList<Ad> adList = new ArrayList<>();
    /**
     * Set right after show and compared by onShowCheckTimeout.
     */
    private long lastShowTime;
    /**
     * Updated on onClosed, on resume with an ad still set, and on the show-check timeout; the
     * restart path measures its interval from it.
     */
    private long lastClosedTime;
    private Handler handler;
    /**
     * Built eagerly but registered only by initRestartAd when the restart ad is enabled.
     */
    private HomeKeyListener homeKeyWatcher = new HomeKeyListener(BaseApplication.getContext());
    private boolean homeKeyPressed = false;
    /**
     * False means a close event is still owed to JS; onActivityResume
     * sends it and sets this back to true.
     */
    private boolean closeEventSent = true;
    /**
     * Stays false until enableRound, and until then showRestartInterstitial always returns false.
     */
    private boolean roundEnabled = false;


    private InterstitialAdManager() {
        // Bound to the main looper; message 1001 is the show check that showInterstitial queues.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1001) {
                    onShowCheckTimeout();
                }
            }
        };
    }

    public static InterstitialAdManager getInstance() {
        if (INSTANCE == null) {
            synchronized(InterstitialAdManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new InterstitialAdManager();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Without this registration homeKeyPressed never becomes true, so the restart path stops at
     * its home-key check.
     */
    public void initRestartAd() {
        if (ConfigManager.getBoolean(false, "Application", "RestartAd", "Enable")) {
            homeKeyWatcher.setListener(new HomeKeyListener.Listener() {
                @Override
                public void onHomePressed() {
                    homeKeyPressed = true;
                }

                @Override
                public void onRecentAppsPressed() {

                }
            });
            homeKeyWatcher.register();
        }
    }

    public void showInterstitial(String placement, final boolean notifyJs) {
        if (currentAd != null) {
            Logger.debug(TAG, "interstitial ad is showing, unable to show another");
            return;
        }
        
        if (RewardVideoManager.getInstance().isShowing()) {
            Logger.debug(TAG, "reward video ad is showing now, we can not show interstitial ad");
            return;
        }
        
        Logger.debug(TAG, "prepare to show interstitial ad");

        // With an empty queue nothing is shown, but the load below still runs.
        if (adList != null && !adList.isEmpty()) {
            final Ad ad = adList.get(0);
            if (ad != null) {
                // currentAd is set on the calling thread before the UI runnable runs, so a second
                // call made in between is already refused.
                currentAd = ad;
                CCNativeAPIProxy.logEvent("Show_Interstitial_Ad", true, true, new String[0]);
                ThreadUtils.runOnUiThreadIfNeeded(new Runnable() {
                    @Override
                    public void run() {

                        // notifyJs true leaves a close event owed to JS for onActivityResume; the
                        // restart path passes false, so no close is owed from there.
                        closeEventSent = !notifyJs;

                        ad.setListener(new Ad.ShowListener() {
                            @Override
                            public void onShown() {
                                Logger.debug(TAG, "show interstitial ad success");
                                JsBridge.getInstance().sendEvent("onMediaPause", "", "");
                                if (notifyJs) {
                                    JsBridge.getInstance().sendEvent("onInterstitialAdShow", "", "");
                                }
                            }

                            @Override
                            public void onClicked() {
                                if (notifyJs) {
                                    JsBridge.getInstance().sendEvent("onInterstitialAdClick", "", "");
                                }
                            }

                            @Override
                            public void onClosed() {
                                lastClosedTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onShowFailed(AdError adError) {
                                Logger.debug(TAG, "show interstitial ad failed, error is " + adError);
                            }
                        });

                        adList.remove(ad);

                        // The JS sound setting goes both to the audio controller and to show, so
                        // the ad plays muted or not to match the game.
                        boolean soundEnabled = JsBridge.getInstance().isSoundEnabled();

                        AdAudioController.getInstance().setSoundEnabled(soundEnabled);

                        ad.show(JsBridge.getInstance().getActivity(), "interstitial", soundEnabled);

                        lastShowTime = System.currentTimeMillis();
                        // Queues the show check after 1000 ms.
                        handler.sendEmptyMessageDelayed(1001, 1000);
                    }
                });
            }
        }

        // Runs after every call that gets past the two guards, shown or not; it returns at once if
        // a loader is already active.
        loadInterstitial();
    }

    public void loadInterstitial() {
        if (loadingAd != null) {
            return;
        }

        ThreadUtils.runOnUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                String placement;
                if (JsBridge.getInstance().isNewVersion()) {
                    placement = "NewInterstitial";
                } else {
                    placement = "Interstitial";
                }

                Logger.debug(TAG, "load interstitial ad with placement " + placement);
                // The SDK class shares this class's name, so it is written fully qualified; each
                // loader asks for one ad.
                loadingAd = net.vallara.ads.interstitialad.InterstitialAdManager.getInstance().createLoader(placement);
                loadingAd.loadAd(1, loadListener);
                CCNativeAPIProxy.logEvent("Load_Interstitial_Ad", true, true, new String[0]);
                JsBridge.getInstance().sendEvent("onInterstitialAdLoad", "", "");
            }
        });
    }

    /**
     * Not a pure query: it pushes the current list to JsBridge and starts a load when the queue is
     * empty.
     */
    public boolean isInterstitialReady() {
        JsBridge.getInstance().updateAdList(adList);
        boolean ready = adList != null && !adList.isEmpty();
        Logger.debug(TAG, "isInterstitialReady called, ready ? " + ready);
        if (!ready) {
            loadInterstitial();
        }
        return ready;
    }

    public int getAdCount() {
        return adList.size();
    }

    public long getLastClosedTime() {
        return lastClosedTime;
    }

    public boolean showRestartInterstitial() {
        // check if restart interstitial enabled
        if (!ConfigManager.getBoolean(false, "Application", "RestartAd", "Enable")) {
            Logger.debug(TAG, "Front Interstitial not enable by switch!");
            return false;
        }

        // check if we have round enabled
        if (!roundEnabled) {
            Logger.debug(TAG, "Round not enable by switch!");
            return false;
        }

        // check key press
        if (!homeKeyPressed) {
            Logger.debug(TAG, "Front Interstitial not enable as no home key is pressed!");
            return false;
        }
        // Cleared as soon as it is seen, so one home press allows at most one attempt even when a
        // later check fails.
        homeKeyPressed = false;

        // check interval
        if (Math.abs(InterstitialAdManager.getInstance().getLastClosedTime() -
            System.currentTimeMillis()) < ConfigManager.getInt(500, "Application", "RestartAd", "Interval")) {
            Logger.debug(TAG, "Front Interstitial not enable as interstitial ad is closed now!");
            return false;
        }

        // check if we have ad playing
        if (currentAd != null) {
            Logger.debug(TAG, "Front Interstitial not enable as interstitial ad is showing!");
            return false;
        }

        // check if we have ad playing
        if (RewardVideoManager.getInstance().isShowing()) {
            Logger.debug(TAG, "Front Interstitial not enable as reward video ad is showing now");
            return false;
        }

        // check if we have any ad loaded
        CCNativeAPIProxy.logEvent("Should_Show_Restart_Interstitial_Ad", true, true, new String[0]);
        if (!isInterstitialReady()) {
            Logger.debug(TAG, "Front Interstitial not enable as no interstitial ad!");
            return false;
        }

        Logger.debug(TAG, "Front Interstitial is showing now");
        // notifyJs false: JS gets no show or click events and no close owed on resume.
        showInterstitial("Interstitial", false);

        CCNativeAPIProxy.logEvent("Show_Restart_Interstitial_Ad", true, true, new String[0]);
        return true;
    }

    private void releaseCurrentAd() {
        if (currentAd != null) {
            currentAd.release();
            currentAd = null;
            Logger.debug(TAG, "release current ad");
        }
    }

    /**
     * Sends an owed close at most once. If an ad is still set, records the close time, resumes
     * media and releases it; with no ad set, only an owed close is sent.
     */
    public void onActivityResume() {
        if (!closeEventSent) {
            Logger.debug(TAG, "fire interstitial ad close on Activity onResume");
            closeEventSent = true;
            JsBridge.getInstance().sendEvent("onInterstitialAdClose", "", "");
        }
        if (currentAd != null) {
            lastClosedTime = System.currentTimeMillis();
            JsBridge.getInstance().sendEvent("onMediaResume", "", "");
        }
        releaseCurrentAd();
    }

    private InterstitialAdLoader.LoadListener loadListener = new InterstitialAdLoader.LoadListener() {
        @Override
        public void onAdFailed(InterstitialAdLoader loader, AdError adError) {
            // A null adError is tolerated and logged as result "true".
            if (adError != null) {
                Logger.debug(TAG, "load interstitial ad failed, error is " + adError);
            }
            
            CCNativeAPIProxy.logEvent(
                    "Interstitial_Ad_Load_Finish",
                    true,
                    true,
                    "result",
                    adError == null ? "true" : String.format("ErrorCode:[%s] ErrorMessage:[%s]", adError.getCode(), adError.getMessage())
            );
            // Clearing loadingAd here is what lets loadInterstitial create the next loader.
            loadingAd = null;
        }
        
        @Override
        public void onAdLoaded(InterstitialAdLoader loader, List<InterstitialAd> ads) {
            // Appends to the queue; showInterstitial later takes ads from its front.
            if (ads != null && !ads.isEmpty()) {
                Logger.debug(TAG, "load interstitial ad success");
                adList.addAll(ads);
            }
        }
    };

    // Runs a second after showing unless cancelled; treats the ad as closed without having been shown
    private void onShowCheckTimeout() {
        // If less than a second has passed since the latest lastShowTime, the message does
        // nothing.
        if (System.currentTimeMillis() - lastShowTime >= 1000) {
            // Sent whatever notifyJs was for this show.
            JsBridge.getInstance().sendEvent("onInterstitialAdClose", "", "");
            if (currentAd != null) {
                // Logs the vendor of the ad that counted as failed before it is released.
                CCNativeAPIProxy.logEvent("Show_Interstitial_Ad_Failed", true, true, "vendor", currentAd.getConfig().getVendorName());
                lastClosedTime = System.currentTimeMillis();
                JsBridge.getInstance().sendEvent("onMediaResume", "", "");
            }

            releaseCurrentAd();
        }
    }

    /**
     * Removes any queued check message, so onShowCheckTimeout does not run for the pending show.
     */
    public void cancelPendingCheck() {
        handler.removeMessages(1001);
    }

    public void enableRound() {
        roundEnabled = true;
    }
}
