/*
 * Base class for vendor ads. It stores the load time and the vendor entry, derives cpm, expiry and
 * grouping from them, and owns three listener slots. show records the ad chance and the sound
 * setting, then either fails for a released ad or calls the vendor's show. Subclasses report back
 * through the notify methods, which fan out to the pool and app listeners. release clears the
 * listeners once and runs the subclass teardown.
 */
package net.vallara.ads.base;

import android.app.Activity;

import com.google.gson.JsonObject;

import net.vallara.AdAudioController;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;

/**
 * One loaded ad of any vendor. It knows its vendor entry, its cpm and its age, and reports shows,
 * clicks and closes to the pool (Listener, CloseListener) and to the app (ShowListener).
 */
public abstract class Ad {
    protected VendorConfig config;
    /**
     * Set at construction; it is both the sort key and the start of the expiry clock.
     */
    private final long loadTime = System.currentTimeMillis();
    /**
     * -1 means no bid price; any value from 0 up, including 0, overrides the entry's cpm.
     */
    private float bidPrice = -1;
    private String fetchReason;
    private String adChance;
    private boolean shown;
    private boolean released;
    private Listener showListener;
    private CloseListener closeListener;
    private ShowListener listener;

    public Ad(VendorConfig config) {
        this.config = config;
    }

    public VendorConfig getConfig() {
        return config;
    }

    /**
     * A bid price, once set, replaces the cpm of the vendor entry.
     */
    public float getCpm() {
        // For example, an entry with cpm 2.5 and no bid gives 2.5; after setBidPrice(1.8) it gives
        // 1.8.
        return bidPrice >= 0 ? bidPrice : config.getCpm();
    }

    public void setBidPrice(float bidPrice) {
        this.bidPrice = bidPrice;
    }

    public int getSortWeight() {
        return config.getWeight();
    }

    public long getSortKey() {
        return loadTime;
    }

    /**
     * An ad expires once it is older than its entry's expire time; 0 or less never expires.
     */
    public boolean isExpired() {
        // Seconds are multiplied by a long, so large values cannot overflow an int. An entry of
        // 3600 expires the ad once more than 3,600,000 ms have passed since load.
        long expireMillis = config.getExpireTimeSeconds() * 1000L;
        return expireMillis > 0 && System.currentTimeMillis() - loadTime > expireMillis;
    }

    /**
     * The activity this ad is tied to, or null for ads that any activity may show.
     */
    public Activity getActivity() {
        return null;
    }

    public String getPackageName() {
        return null;
    }

    public String getDebugName() {
        return config.getVendorName() + "(" + config.getPlacementName() + ", cpm " + getCpm() + ")";
    }

    /**
     * Ads of the same vendor entry form one group.
     */
    public boolean isSameGroup(Ad ad) {
        // Compared by reference, so two ads share a group only when they hold the very same
        // VendorConfig object, not an equal copy.
        return ad != null && ad.config == config;
    }

    public void setFetchReason(String fetchReason) {
        this.fetchReason = fetchReason;
    }

    public void setAdChance(String adChance) {
        this.adChance = adChance;
    }

    public JsonObject getStatsData() {
        JsonObject data = new JsonObject();
        data.addProperty("cpm", getCpm());
        data.addProperty("fetch_reason", fetchReason);
        data.addProperty("ad_chance", adChance);
        return data;
    }

    public void setShowListener(Listener showListener) {
        this.showListener = showListener;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setListener(ShowListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the ad for an ad chance, with the app's sound on or off.
     */
    public void show(Activity activity, String chance, boolean soundEnabled) {
        adChance = chance;
        // The sound setting is stored even when the show then fails because the ad was released.
        AdAudioController.getInstance().setSoundEnabled(soundEnabled);
        if (released) {
            notifyShowFailed(AdErrors.of(2, "ad released"));
            return;
        }
        show(activity);
    }

    /**
     * The vendor's show; ads that are shown as views have none.
     */
    protected void show(Activity activity) {
        // Used by ads shown as views: instead of showing, it reports a failure with code 1 to the
        // app listener.
        notifyShowFailed(AdErrors.of(1, "not a full-screen ad"));
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * True once the ad has been displayed; a displayed ad is not handed out again.
     */
    public boolean isShowing() {
        return shown;
    }

    public void release() {
        if (released) {
            return;
        }
        // Set before the teardown, so a second release returns early and releaseResources runs
        // only once. Dropping the listeners means events after release reach no one.
        released = true;
        Logger.debug("AcbAd", "release " + getDebugName());
        showListener = null;
        closeListener = null;
        listener = null;
        releaseResources();
    }

    /**
     * The ad's own teardown, run once on release.
     */
    protected void releaseResources() {
    }

    protected void notifyDisplayed() {
        // Only the first display is reported; the flag stays set, so later display events are
        // ignored.
        if (shown) {
            return;
        }
        shown = true;
        // Each listener is read into a local once, so the check and the call see the same object
        // even if a setter runs in between.
        Listener l = showListener;
        if (l != null) {
            l.onShown(this);
        }
        ShowListener appListener = listener;
        if (appListener != null) {
            appListener.onShown();
        }
    }

    protected void notifyClicked() {
        ShowListener appListener = listener;
        if (appListener != null) {
            appListener.onClicked();
        }
    }

    protected void notifyClosed() {
        // A close goes to the pool first, then the close listener, then the app. No flag guards
        // it, so every close event is reported.
        Listener l = showListener;
        if (l != null) {
            l.onHidden(this);
        }
        CloseListener c = closeListener;
        if (c != null) {
            c.onClosed(this);
        }
        ShowListener appListener = listener;
        if (appListener != null) {
            appListener.onClosed();
        }
    }

    protected void notifyShowFailed(AdError error) {
        ShowListener appListener = listener;
        if (appListener != null) {
            appListener.onShowFailed(error);
        }
    }

    protected ShowListener getListener() {
        return listener;
    }

    /**
     * The ad pool's view of a show.
     */
    public interface Listener {
        void onShown(Ad ad);

        void onHidden(Ad ad);
    }

    public interface CloseListener {
        void onClosed(Ad ad);
    }

    /**
     * The app's view of a show.
     */
    public interface ShowListener {
        void onShown();

        void onClicked();

        void onClosed();

        void onShowFailed(AdError error);
    }
}
