/*
 * Loads, queues and shows rewarded video ads from an ad SDK for the JS side, reporting each stage
 * as a JsBridge event and an analytics event. loadAd creates a placement on the main thread, and
 * its callback appends loaded ads to loadedAds. showAd takes the head of that queue, shows it and
 * attaches a listener. On close or show failure, rewardSecondChance sends a zero-amount reward if
 * the SDK never rewarded, starts another load and releases the ad. grantSupplementaryReward forces
 * that path while an ad is still marked showing.
 */
package h5adapter;

import com.tormerio.commons.utils.Logger;

import h5adapter.core.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AdAudioController;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.rewarded.RewardedPlacement;
import net.vallara.ads.rewarded.RewardedVideoManager;
import net.vallara.ads.common.util.AdError;

public class RewardVideoManager {

  private static final String TAG = "RewardVideoManager";

  private static volatile RewardVideoManager instance;

  /**
   * Non-null while a placement exists. Only onAdsFailed resets it, so after a successful load,
   * later loadAd calls return early.
   */
  private RewardedPlacement adLoader;
  private RewardedAd currentAd;

  /**
   * Ads ready to show, oldest first; showAd takes index 0.
   */
  private ArrayList<RewardedAd> loadedAds;
  /**
   * Wall-clock ms just after show(), used for the click and close durations.
   */
  private long showStartTime;
  /**
   * Set by onRewarded or by the zero-amount fallback. It stops rewardSecondChance from sending a
   * second reward event for the same show.
   */
  private boolean rewarded = false;
  private boolean showing = false;

  public static RewardVideoManager getInstance() {
    if (instance == null) {
      synchronized (RewardVideoManager.class) {
        if (instance == null) {
          instance = new RewardVideoManager();
        }
      }
    }
    return instance;
  }

  private RewardVideoManager() {
    loadedAds = new ArrayList<>();
  }

  /**
   * Hands the current queue to JsBridge first. An empty queue also kicks off a load, so polling
   * this method keeps ads coming.
   */
  public boolean isReady() {
    JsBridge.getInstance().updateAdList(loadedAds);
    boolean ready = !(loadedAds == null || loadedAds.isEmpty());
    Logger.debug(TAG, "isRewardVideoReady called, ready ? " + ready);
    if (!ready) {
      loadAd();
    }
    return ready;
  }

  public void loadAd() {
    // All placement work is posted to the main thread. The adLoader check therefore runs on that
    // thread, and duplicate calls from close and fallback paths return early.
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (adLoader != null) {
          return;
        }
        String placementName = JsBridge.getInstance().isNewVersion() ?
                                   "NewRewardedVideo" : "RewardedVideo";
        Logger.debug(TAG, "load reward video with placement " + placementName);
        adLoader = RewardedVideoManager.getInstance().createPlacement(placementName);
        adLoader.loadAds(1, loadListener);
        JsBridge.getInstance().sendEvent("onRewardVideoLoad", "", "");
        CCNativeAPIProxy.logEvent("Load_Reward_Video", true, true, new String[0]);
      }
    });
  }

  public void showAd(String name) {
    Logger.debug(TAG, "prepare to show reward video ad");
    // The queue is read on the caller's thread. Removal happens later on the main thread, so the
    // same ad stays at index 0 until that runnable runs.
    if (loadedAds == null || loadedAds.isEmpty()) {
      return;
    }
    Logger.debug(TAG, "time to show reward video ad");
    final RewardedAd ad = loadedAds.get(0);
    if (ad != null) {
      ThreadUtils.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          currentAd = ad;
          CCNativeAPIProxy.logEvent("Show_Reward_Video", true, true, new String[]{"vendor", ad.getConfig().getVendorName()});
          boolean soundEnabled = JsBridge.getInstance().isSoundEnabled();
          AdAudioController.getInstance().setSoundEnabled(soundEnabled);
          rewarded = false;
          showing = true;
          RewardedVideoManager.getInstance().markCanShow(ad, "reward");
          ad.show(JsBridge.getInstance().getActivity(), "reward", soundEnabled);
          // Durations are sent in seconds as a float: 12500 ms elapsed gives "12.5".
          showStartTime = System.currentTimeMillis();
          ad.setListener(new RewardedAd.Listener() {
            // Captured once when the listener is created, from currentAd, which was just set to
            // this ad.
            String vendor = currentAd == null ? "" : currentAd.getConfig().getVendorName();

            @Override
            public void onRewarded(int amount) {
              Logger.debug(TAG, "rewarded now");
              rewarded = true;
              JsBridge.getInstance().sendEvent("onRewardVideoReward", "reward", String.valueOf(amount));
              CCNativeAPIProxy.logEvent("Reward_Video_Rewarded", true, true, new String[]{"vendor", vendor});
            }

            @Override
            public void onClicked() {
              Logger.debug(TAG, "reward video ad clicked");
              JsBridge.getInstance().sendEvent("onRewardVideoClick", "duration", String.valueOf((System.currentTimeMillis() - showStartTime) / 1000f));
            }

            @Override
            public void onClosed() {
              Logger.debug(TAG, "reward video ad closed by callback");
              JsBridge.getInstance().sendEvent("onRewardVideoClose", "duration", String.valueOf((System.currentTimeMillis() - showStartTime) / 1000f));
              // The 150 ms delay lets an onRewarded delivered just after close set rewarded before
              // the fallback checks it, which avoids a spurious zero reward.
              ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                  rewardSecondChance();
                }
              }, 150L);
              CCNativeAPIProxy.logEvent("Reward_Video_Closed", true, true, new String[]{"vendor", vendor});
              showing = false;
              loadAd();
            }

            @Override
            public void onShown() {
              Logger.debug(TAG, "reward video ad onAdDisplay");
              JsBridge.getInstance().sendEvent("onRewardVideoShow", "", "");
              // Resets the flag again at display, so only a reward after this point counts for
              // this show.
              rewarded = false;
            }

            @Override
            public void onShowFailed(AdError error) {
              Logger.debug(TAG, "reward video ad onAdDisplayFailed");
              rewardSecondChance();
              showing = false;
              loadAd();
            }
          });
          // Runs after show() and setListener, inside the same main-thread runnable.
          loadedAds.remove(ad);
        }
      });
    }
  }

  private void releaseCurrentAd() {
    if (currentAd != null) {
      currentAd.release();
      currentAd = null;
    }
  }

  /**
   * Sends the zero-amount reward only if nothing rewarded this show, then sets the flag, so later
   * calls send nothing. It always reloads and releases currentAd, making a second call harmless
   * apart from the no-op load.
   */
  private void rewardSecondChance() {
    if (!rewarded) {
      Logger.debug(TAG, "fireRewardSecondChance no rewarded");
      JsBridge.getInstance().sendEvent("onRewardVideoReward", "reward", "0");
      rewarded = true;
    }
    loadAd();
    releaseCurrentAd();
  }

  /**
   * Acts only while showing. Clearing showing first makes repeated calls do nothing until the next
   * showAd.
   */
  public void grantSupplementaryReward() {
    if (showing) {
      Logger.debug(TAG, "supplementaryReward");
      showing = false;
      ThreadUtils.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          rewardSecondChance();
        }
      });
    }
  }

  private RewardedPlacement.LoadCallback loadListener = new RewardedPlacement.LoadCallback() {
    @Override
    public void onAdsLoaded(RewardedPlacement loader, List<RewardedAd> list) {
      // Ads are only appended; a null or empty list changes nothing.
      if (list != null && !list.isEmpty()) {
        Logger.debug(TAG, "load reward video ad success");
        loadedAds.addAll(list);
      }
    }

    @Override
    public void onAdsFailed(RewardedPlacement loader, AdError error) {
      if (error != null)
        Logger.debug(TAG, "load reward video ad failed, error is " + error);
      // A null error is reported as result "true"; otherwise the code and message are formatted
      // into the result string.
      CCNativeAPIProxy.logEvent("Reward_Video_Ad_Load_Finish",
          true,
          true,
          new String[]{"result",
          error == null ? "true" : String.format("ErrorCode:[%s] ErrorMessage:[%s]", error.getCode(), error.getMessage())});
      // Clearing this lets the next loadAd create a fresh placement.
      adLoader = null;
    }
  };

  public boolean isShowing() {
    return showing;
  }

  public int getLoadedCount() {
    return loadedAds.size();
  }
}
