/*
 * Loads interstitial ads for one placement through the AdLoader base class. loadAd runs the load
 * on ThreadManager's worker, reports successful results to AdsMonitor, and converts the generic
 * ads into InterstitialAd objects through InterstitialAdManager before calling the caller's
 * listener. The placement controller is fetched lazily from InterstitialAdManager on first use.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.AdsMonitor;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.fake.FakeInterstitialAd;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.PlacementController;

public class InterstitialAdLoader extends AdLoader {

	public interface LoadListener {

		void onAdLoaded(InterstitialAdLoader loader, List<InterstitialAd> ads);

		void onAdFailed(InterstitialAdLoader loader, AdError error);
	}

	InterstitialAdLoader(String placementName) {
		super(placementName);
	}

	@Override
	protected synchronized PlacementController getManager() {
		if (manager == null) {
			manager = InterstitialAdManager.getInstance().getAd(context, placementName);
		}

		return manager;
	}

	@Override
	protected Ad createAd() {
		return new FakeInterstitialAd(FakeAdFactory.create(placementName));
	}

	/**
	 * Loading runs on ThreadManager's worker thread. A null listener passes a null callback to load.
	 */
	public void loadAd(final int count, final LoadListener listener) {
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// The returned loader is cast back to InterstitialAdLoader, which holds because
				// the callbacks come from this loader's own load.
				load(count, listener != null ? new AdLoader.LoadListener() {
					@Override
					public void onAdsLoaded(AdLoader loader, List<Ad> ads) {
						AdsMonitor.getInstance().onAdsLoaded(placementName, ads);
						// Ads that convertAds cannot map to an interstitial are dropped, so the
						// list passed on may be shorter than the loaded one.
						listener.onAdLoaded((InterstitialAdLoader) loader, InterstitialAdManager.getInstance().convertAds(ads));
					}

					@Override
					public void onAdsFailed(AdLoader loader, AdError error) {
						listener.onAdFailed((InterstitialAdLoader) loader, error);
					}
				} : null);
			}
		});
	}
}
