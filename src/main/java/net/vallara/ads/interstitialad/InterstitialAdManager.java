/*
 * Process-wide singleton that handles the interstitial ad type. It creates loaders per placement,
 * converts loaded ads of other formats into interstitial wrappers, and looks up per-placement,
 * per-vendor native interstitial views and content layouts, falling back to entries stored under
 * the key "default". Both lookup tables are keyed by lower-cased names.
 */
package net.vallara.ads.interstitialad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView.ContentLayout;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.NativeAd;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeInterstitialView;
import net.vallara.ads.placement.AdPlacementBase;
import net.vallara.ads.placement.AdType;

public class InterstitialAdManager extends AdPlacementBase {

	private static InterstitialAdManager instance;

	/**
	 * Lazily created on first call; synchronized so that concurrent first callers get the same
	 * instance.
	 */
	public static synchronized InterstitialAdManager getInstance() {
		if (instance == null) {
			instance = new InterstitialAdManager();
		}

		return instance;
	}

	private InterstitialAdManager() {
		super(AdType.INTERSTITIAL);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends Ad> List<T> convertAds(List<Ad> ads) {
		List<InterstitialAd> interstitialAds = new ArrayList<>();
		for (Ad ad : ads) {
			InterstitialAd interstitialAd = null;

			if (ad instanceof InterstitialAd) {
				interstitialAd = (InterstitialAd) ad;
			} else if (ad instanceof NativeAd) {
				interstitialAd = new NativeInterstitialAd(ad.getConfig(), (NativeAd) ad);
			} else if (ad instanceof ExpressAd) {
				interstitialAd = new ExpressInterstitialAd(ad.getConfig(), (ExpressAd) ad);
			}

			if (interstitialAd != null) {
				interstitialAds.add(interstitialAd);
			}
		}
		return (List<T>) interstitialAds;
	}

	/**
	 * Outer key is the lower-cased placement name and inner key is the lower-cased vendor name,
	 * with "default" used as a fallback key at both levels.
	 */
	private Map<String, Map<String, NativeInterstitialView>> interstitialViews = new HashMap<>();

	/**
	 * Both names must be non-null because they are lower-cased. For placement "Main" and vendor
	 * "X", the table for "main" is read. If that table is missing, the "default"/"default" entry
	 * is returned, or null when there is no "default" table. If the table exists but has no entry
	 * for "x", that table's own "default" entry is returned, which may itself be null.
	 */
	public NativeInterstitialView getInterstitialView(String placementName, String vendorName) {
		Map<String, NativeInterstitialView> map = interstitialViews.get(placementName.toLowerCase(Locale.ENGLISH));
		if (map == null) {
			if (interstitialViews.get("default") == null)
				return null;
			return interstitialViews.get("default").get("default"); // search defaultkey to returns a default value
		} else {
			String key = map.get(vendorName.toLowerCase(Locale.ENGLISH)) == null ? "default" : vendorName.toLowerCase(Locale.ENGLISH);
			return map.get(key);
		}
	}

	public InterstitialAdLoader createLoader(String placementName) {
		return new InterstitialAdLoader(placementName);
	}

	private Map<String, Map<String, ContentLayout>> contentLayouts = new HashMap<>();

	/**
	 * Resolves layouts with the same placement, then vendor, then "default" fallback steps as
	 * getInterstitialView, but on the layout table.
	 */
	public ContentLayout getContentView(String placementName, String vendorName) {
		Map<String, ContentLayout> map = contentLayouts.get(placementName.toLowerCase(Locale.ENGLISH));
		if (map == null) {
			if (contentLayouts.get("default") == null)
				return null;
			return contentLayouts.get("default").get("default"); // search defaultkey to returns a default value
		} else {
			String key = map.get(vendorName.toLowerCase(Locale.ENGLISH)) == null ? "default" : vendorName.toLowerCase(Locale.ENGLISH);
			return map.get(key);
		}
	}

}
