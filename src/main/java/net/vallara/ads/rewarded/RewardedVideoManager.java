/*
 * Process-wide manager for the rewarded-video ad type. It creates RewardedPlacement loaders and
 * logs the rewarded_video_can_show event when an ad is marked with a chance tag. It also filters
 * generic ad lists down to rewarded ads.
 */
package net.vallara.ads.rewarded;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.placement.AdPlacementBase;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.base.stats.AdStatsReporter;
import net.vallara.ads.base.stats.AdEventTracker;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.RewardedAd;

public class RewardedVideoManager extends AdPlacementBase {

    private static volatile RewardedVideoManager instance;
    private static Class[] registeredClasses;

    private RewardedVideoManager() {
        super(AdType.REWARDED_VIDEO);
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the lock.
     */
    public static RewardedVideoManager getInstance() {
        if (instance == null) {
            synchronized (RewardedVideoManager.class) {
                if (instance == null) {
                    instance = new RewardedVideoManager();
                }
            }
        }
        return instance;
    }

    public void setRegisteredClasses(Class... clazz) {
        registeredClasses = clazz;
    }

    public RewardedPlacement createPlacement(String placementName) {
        return new RewardedPlacement(placementName);
    }

    /**
     * Tags the ad with markTag first, then logs the placement params plus ad_chance together with
     * the ad's stats data.
     */
    public void markCanShow(RewardedAd ad, String markTag) {
        ad.setAdChance(markTag);
        Map<String, String> params = AdStatsReporter.placementParams(ad.getConfig());
        params.put("ad_chance", markTag);
        AdEventTracker.getInstance().logEvent("rewarded_video_can_show", params, ad.getStatsData());
    }

    @Override
    protected <T extends Ad> List<T> convertAds(List<Ad> ads) {
        List<T> res = new ArrayList<>();
        for(Ad ad :ads){
            if(ad instanceof RewardedAd){
                res.add((T)ad);
            }
        }
        return res;
    }
}
