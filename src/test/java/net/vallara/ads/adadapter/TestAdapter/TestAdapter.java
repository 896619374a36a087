/*
 * A vendor adapter for the tests whose load outcome depends only on the entry's first placement
 * id. Every id it is asked to load is appended to the shared started list, so tests can check
 * which entries were loaded and in what order.
 */
package net.vallara.ads.adadapter.TestAdapter;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.fake.FakeInterstitialAd;
import net.vallara.ads.fake.FakeRewardedAd;

/**
 * Vendor "Test" for the placement tests, found by AdAdapter.create like any adapter: an id
 * starting with "fill" loads one ad (rewarded for rewarded placements), "fail" fails with error 15, anything else never answers.
 */
public class TestAdapter extends AdAdapter {
    /**
     * Shared by all instances and never cleared here, so tests reset it themselves; the
     * copy-on-write list lets a test read it while loads append.
     */
    public static final List<String> started = new CopyOnWriteArrayList<>();

    public TestAdapter(Context context, VendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Always returns true and does no SDK work.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    @Override
    protected void onLoad() {
        // Only the first placement id decides the outcome; later ids are ignored.
        String id = vendorConfig.getPlacementIds()[0];
        started.add(id);
        if (id.startsWith("fill")) {
            // The ad type is compared case-sensitively with "rewardedvideoad", and any other type
            // gets a FakeInterstitialAd.
            notifyAdsLoaded(Collections.singletonList("rewardedvideoad".equals(vendorConfig.getAdType())
                    ? new FakeRewardedAd(vendorConfig) : new FakeInterstitialAd(vendorConfig)));
        } else if (id.startsWith("fail")) {
            notifyLoadFailed(AdErrors.of(15));
        }
    }
}
