/*
 * Loader for one rewarded-video placement. It obtains its PlacementController lazily from the
 * RewardedVideoManager singleton and runs loads on a ThreadManager worker. Loaded ads are reported
 * to AdsMonitor before the caller receives only those that are RewardedAd instances.
 */
package net.vallara.ads.rewarded;

import java.util.List;

import net.vallara.AdsMonitor;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.fake.FakeRewardedAd;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.PlacementController;

public class RewardedPlacement extends AdLoader {

    RewardedPlacement(String placementName) {
        super(placementName);
    }

    @Override
    protected synchronized PlacementController getManager() {
        // Synchronized so concurrent callers share one controller that is fetched only once.
        if (manager == null) {
            manager = RewardedVideoManager.getInstance().getAd(context, placementName);
        }
        return manager;
    }

    public void loadAds(final int count, final LoadCallback callback) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LoadListener loadListener = null;
                // A null callback still triggers a load, just with a null listener.
                if (callback != null) {
                    loadListener = new LoadListener() {
                        @Override
                        public void onAdsLoaded(AdLoader ad, List<Ad> list) {
                            AdsMonitor.getInstance().onAdsLoaded(placementName, list);
                            // The cast assumes the loader passed back is this RewardedPlacement,
                            // and convertAds drops any ad that is not a RewardedAd.
                            callback.onAdsLoaded((RewardedPlacement) ad, RewardedVideoManager.getInstance().convertAds(list));
                        }

                        @Override
                        public void onAdsFailed(AdLoader ad, AdError error) {
                            callback.onAdsFailed((RewardedPlacement) ad, error);
                        }
                    };
                }
                load(count, loadListener);
            }
        });
    }


    @Override
    protected Ad createAd() {
        // Wraps the ad that FakeAdFactory creates for this placement name in a FakeRewardedAd.
        return new FakeRewardedAd(FakeAdFactory.create(placementName));
    }

    public interface LoadCallback {

        void onAdsLoaded(RewardedPlacement placement, List<RewardedAd> ads);

        void onAdsFailed(RewardedPlacement placement, AdError error);

    }
}
