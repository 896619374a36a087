package h5adapter;

import android.app.Activity;

import h5adapter.core.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.l;
import net.vallara.ads.rewarded.a_2;
import net.vallara.ads.rewarded.b_2;
import net.vallara.ads.common.util.c_2;

public class RewardVideoManager {

  private static final String TAG = "f";

  private static volatile RewardVideoManager instance;

  private a_2 adLoader;
  private l currentAd;

  private ArrayList<l> loadedAds;
  private long showStartTime;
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

  public boolean isReady() {
    JsBridge.getInstance().refreshAds(loadedAds);
    boolean ready = !(loadedAds == null || loadedAds.isEmpty());
    com.tormerio.commons.f.e.b(TAG, "isRewardVideoReady called, ready ? " + ready);
    if (!ready) {
      loadAd();
    }
    return ready;
  }

  public void loadAd() {
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (adLoader != null) {
          return;
        }
        String placementName = JsBridge.getInstance().useNewRewardedVideo() ?
                                   "NewRewardedVideo" : "RewardedVideo";
        com.tormerio.commons.f.e.b(TAG, "load reward video with placement " + placementName);
        adLoader = b_2.a().a(placementName);
        adLoader.a(1, loadListener);
        JsBridge.getInstance().sendEvent("onRewardVideoLoad", "", "");
        CCNativeAPIProxy.logEvent("Load_Reward_Video", true, true, new String[0]);
      }
    });
  }

  public void showAd(String name) {
    com.tormerio.commons.f.e.b(TAG, "prepare to show reward video ad");
    if (loadedAds == null || loadedAds.isEmpty()) {
      return;
    }
    com.tormerio.commons.f.e.b(TAG, "time to show reward video ad");
    final l ad = loadedAds.get(0);
    if (ad != null) {
      ThreadUtils.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          currentAd = ad;
          CCNativeAPIProxy.logEvent("Show_Reward_Video", true, true, new String[]{"vendor", ad.m().e()});
          boolean newConfig = JsBridge.getInstance().useNewConfig();
          net.vallara.a_2.a().a(newConfig);
          rewarded = false;
          showing = true;
          b_2.a().a(ad, "reward");
          ad.a((Activity) JsBridge.getInstance().getContext(), "reward", newConfig);
          showStartTime = System.currentTimeMillis();
          ad.a(new l.a_2() {
            String vendor = currentAd == null ? "" : currentAd.m().e();

            @Override
            public void a(int i) {
              com.tormerio.commons.f.e.b(TAG, "rewarded now");
              rewarded = true;
              JsBridge.getInstance().sendEvent("onRewardVideoReward", "reward", String.valueOf(i));
              CCNativeAPIProxy.logEvent("Reward_Video_Rewarded", true, true, new String[]{"vendor", vendor});
            }

            @Override
            public void a() {
              com.tormerio.commons.f.e.b(TAG, "reward video ad clicked");
              JsBridge.getInstance().sendEvent("onRewardVideoClick", "duration", String.valueOf((System.currentTimeMillis() - showStartTime) / 1000f));
            }

            @Override
            public void b() {
              com.tormerio.commons.f.e.b(TAG, "reward video ad closed by callback");
              JsBridge.getInstance().sendEvent("onRewardVideoClose", "duration", String.valueOf((System.currentTimeMillis() - showStartTime) / 1000f));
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
            public void c() {
              com.tormerio.commons.f.e.b(TAG, "reward video ad onAdDisplay");
              JsBridge.getInstance().sendEvent("onRewardVideoShow", "", "");
              rewarded = false;
            }

            @Override
            public void a(c_2 error) {
              com.tormerio.commons.f.e.b(TAG, "reward video ad onAdDisplayFailed");
              rewardSecondChance();
              showing = false;
              loadAd();
            }
          });
          loadedAds.remove(ad);
        }
      });
    }
  }

  private void releaseCurrentAd() {
    if (currentAd != null) {
      currentAd.t();
      currentAd = null;
    }
  }

  private void rewardSecondChance() {
    if (!rewarded) {
      com.tormerio.commons.f.e.b(TAG, "fireRewardSecondChance no rewarded");
      JsBridge.getInstance().sendEvent("onRewardVideoReward", "reward", "0");
      rewarded = true;
    }
    loadAd();
    releaseCurrentAd();
  }

  public void grantSupplementaryReward() {
    if (showing) {
      com.tormerio.commons.f.e.b(TAG, "supplementaryReward");
      showing = false;
      ThreadUtils.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          rewardSecondChance();
        }
      });
    }
  }

  private a_2.a_3 loadListener = new a_2.a_3() {
    @Override
    public void a(a_2 loader, List<l> list) {
      if (list != null && !list.isEmpty()) {
        com.tormerio.commons.f.e.b(TAG, "load reward video ad success");
        loadedAds.addAll(list);
      }
    }

    @Override
    public void a(a_2 loader, c_2 error) {
      if (error != null)
        com.tormerio.commons.f.e.b(TAG, "load reward video ad failed, error is " + error);
      CCNativeAPIProxy.logEvent("Reward_Video_Ad_Load_Finish",
          true,
          true,
          new String[]{"result",
          error == null ? "true" : String.format("ErrorCode:[%s] ErrorMessage:[%s]", Integer.valueOf(error.a()), error.b())});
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
