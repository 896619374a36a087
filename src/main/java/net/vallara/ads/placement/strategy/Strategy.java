/*
 * Drives a load run as a chain of callbacks, with its timers posted to the main handler. startRun
 * posts startRound after the start delay. startRound goes back to the first tier, and startTier
 * arms that tier's timeout. fillTier starts adapters until the parallel limit or the tier's
 * vendors run out. Each adapter's result re-enters fillTier, which moves on to the next tier once
 * nothing is pending. After the last tier, endRound either posts the next round after the gap or
 * goes idle and reports. The adapters, bidders and bids lists are the run's shared state, and
 * cancelAdapters empties them.
 */
package net.vallara.ads.placement.strategy;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.BidListener;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementConfig.MixingPoolItem;
import net.vallara.ads.placement.PlacementConfig.PoolConfig;

/**
 * Loads a placement's pool on the main thread: the tiers in priority order, up to parallelCount
 * vendors of a tier at a time, a tier with a timeout cut off when it runs out, then the extra
 * rounds after their gap. Loaded ads go to the listener as they come; when the last round ends,
 * onLoadFinished gets the last vendor error (null if none). stop() ends a run quietly. Vendors
 * with bidding on bid first: when all bids of the tier are in, the best one loads and the others
 * are released, which reports their bids lost.
 */
public abstract class Strategy {
    private static final String TAG = "Strategy";

    public enum State {
        IDLE, RUNNING
    }

    public interface Listener {
        void onAdsLoaded(Strategy strategy, List<Ad> ads);

        void onLoadFinished(Strategy strategy, AdError error);
    }

    protected PoolConfig poolConfig;
    protected PlacementConfig config;
    private Listener listener;
    private State state = State.IDLE;
    private boolean released;
    private final Handler handler = ThreadManager.getInstance().getMainHandler();
    /**
     * Every started adapter whose result is still pending, including those still bidding. Its size
     * is what the parallel limit counts.
     */
    private final List<AdAdapter> adapters = new ArrayList<>();
    /**
     * Adapters whose bid answer has not yet arrived.
     */
    private final List<AdAdapter> bidders = new ArrayList<>();
    /**
     * Adapters that bid successfully and are waiting for the tier's other bidders.
     */
    private final List<AdAdapter> bids = new ArrayList<>();
    private int tier;
    private int nextVendor;
    private int round;
    /**
     * Reset by startRun. Only errors overwrite it, so a run whose last vendor succeeded still
     * reports an earlier error.
     */
    private AdError lastError;
    private final Runnable tierTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "tier " + tier + " timed out");
            // Dropping the pending adapters makes their late results be ignored, since
            // onAdapterLoaded only accepts adapters still in the list.
            cancelAdapters();
            nextTier();
        }
    };
    private final Runnable startRound = new Runnable() {
        @Override
        public void run() {
            // Every round starts from the first tier again; startTier resets nextVendor.
            tier = 0;
            startTier();
        }
    };

    protected Strategy(PoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }

    public State getState() {
        return state;
    }

    public void setConfig(PlacementConfig config) {
        this.config = config;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected abstract int getExtraRounds();

    protected abstract long getRoundGapMillis();

    protected long getStartDelayMillis() {
        return 0;
    }

    /**
     * Which vendor entries this strategy loads.
     */
    protected boolean accepts(VendorConfig vendorConfig) {
        return true;
    }

    protected void startRun() {
        if (released || state == State.RUNNING) {
            return;
        }
        state = State.RUNNING;
        round = 0;
        lastError = null;
        // With a delay of 0 the round still runs on a later main-loop turn, not inside this call.
        handler.postDelayed(startRound, getStartDelayMillis());
    }

    public void stop() {
        if (state == State.IDLE) {
            return;
        }
        state = State.IDLE;
        // The tier timeout is removed in cancelAdapters; the listener is not called.
        handler.removeCallbacks(startRound);
        cancelAdapters();
    }

    public void release() {
        stop();
        // Set after stop so that startRun refuses any later run.
        released = true;
        listener = null;
    }

    private List<MixingPoolItem> tiers() {
        // A null pool counts as no tiers, so a round goes straight to endRound.
        return poolConfig == null ? Collections.<MixingPoolItem>emptyList() : poolConfig.getMixingPoolItems();
    }

    private void startTier() {
        if (tier >= tiers().size()) {
            endRound();
            return;
        }
        nextVendor = 0;
        int timeout = tiers().get(tier).getLoadTimeoutInMillisecond();
        // Zero or negative means the tier has no time limit.
        if (timeout > 0) {
            handler.postDelayed(tierTimeout, timeout);
        }
        fillTier();
    }

    private void fillTier() {
        MixingPoolItem item = tiers().get(tier);
        List<VendorConfig> vendors = item.getAds();
        // With parallelCount 2 and five vendors, vendors 0 and 1 start here, and each result
        // starts the next one. Rejected vendors advance nextVendor without taking a slot. The
        // state check ends the loop once stop() has set the run idle.
        while (state == State.RUNNING && adapters.size() < item.getParallelCount() && nextVendor < vendors.size()) {
            VendorConfig vendorConfig = vendors.get(nextVendor++);
            if (accepts(vendorConfig)) {
                startAdapter(vendorConfig);
            }
        }
        // Covers a tier whose vendors were all rejected or failed to create, as well as the moment
        // its last result comes in.
        if (state == State.RUNNING && adapters.isEmpty()) {
            nextTier();
        }
    }

    private void startAdapter(VendorConfig vendorConfig) {
        AdAdapter adapter = AdAdapter.create(AppContext.getContext(), vendorConfig);
        // Only the error is recorded; the vendor takes no parallel slot.
        if (adapter == null) {
            lastError = AdErrors.of(vendorConfig.getVendorName(), "no adapter");
            return;
        }
        // Added before load or requestBid, so a result delivered during those calls is still
        // recognised by onAdapterLoaded.
        adapters.add(adapter);
        adapter.setListener(new AdAdapter.AdapterListener() {
            @Override
            public void onLoaded(AdAdapter adapter, List<Ad> ads, AdError error) {
                onAdapterLoaded(adapter, ads, error);
            }
        });
        // A bidding adapter holds its parallel slot while it bids and loads only if it wins.
        if (adapter instanceof BiddingAdapter && vendorConfig.isBidEnabled()) {
            bidders.add(adapter);
            ((BiddingAdapter) adapter).setBidListener(new BidListener() {
                @Override
                public void onBidSucceeded(BiddingAdapter bidder, double price) {
                    onBidAnswered((AdAdapter) bidder, null);
                }

                @Override
                public void onBidFailed(BiddingAdapter bidder, AdError error) {
                    onBidAnswered((AdAdapter) bidder, error);
                }
            });
            ((BiddingAdapter) adapter).requestBid();
            return;
        }
        adapter.load();
    }

    private void onBidAnswered(AdAdapter adapter, AdError error) {
        // Ignores answers from adapters no longer bidding, such as after a cancel, and repeated
        // answers.
        if (!bidders.remove(adapter)) {
            return;
        }
        if (error != null) {
            // A failed bid ends that adapter like a failed load: it is removed, released and its
            // error recorded, and the tier is refilled.
            onAdapterLoaded(adapter, null, error);
        } else {
            bids.add(adapter);
        }
        // Waits until every current bidder has answered. If all of them failed, bids is empty and
        // nothing loads.
        if (!bidders.isEmpty() || bids.isEmpty()) {
            return;
        }
        // The highest price wins, and ties keep the earlier bid: prices 1.5, 2.0, 2.0 pick the
        // second.
        AdAdapter best = bids.get(0);
        for (AdAdapter bid : bids) {
            if (((BiddingAdapter) bid).getBidPrice() > ((BiddingAdapter) best).getBidPrice()) {
                best = bid;
            }
        }
        best.load();
        for (AdAdapter bid : bids) {
            if (bid != best) {
                // Losers leave adapters so they no longer count against the parallel limit.
                adapters.remove(bid);
                bid.release();
            }
        }
        bids.clear();
    }

    private void onAdapterLoaded(AdAdapter adapter, List<Ad> ads, AdError error) {
        // Drops results from adapters already cancelled, lost in bidding, or already reported.
        if (!adapters.remove(adapter)) {
            return;
        }
        // The adapter is released once its result arrives; the ads are passed on separately.
        adapter.release();
        if (error != null) {
            lastError = error;
        }
        if (ads != null && !ads.isEmpty() && listener != null) {
            listener.onAdsLoaded(this, ads);
        }
        // A stopped run starts no more vendors.
        if (state == State.RUNNING) {
            fillTier();
        }
    }

    private void nextTier() {
        // The finished tier's timeout must not fire during the next tier.
        handler.removeCallbacks(tierTimeout);
        tier++;
        startTier();
    }

    private void endRound() {
        // round counts the extra rounds already started. With getExtraRounds 2, rounds 0, 1 and 2
        // make three passes, with the gap before each extra round.
        if (round < getExtraRounds()) {
            round++;
            handler.postDelayed(startRound, getRoundGapMillis());
            return;
        }
        state = State.IDLE;
        if (listener != null) {
            listener.onLoadFinished(this, lastError);
        }
    }

    private void cancelAdapters() {
        handler.removeCallbacks(tierTimeout);
        // Iterates a copy so that removals from adapters during cancelling cannot disturb the
        // loop.
        for (AdAdapter adapter : new ArrayList<>(adapters)) {
            adapter.cancel();
            adapter.release();
        }
        adapters.clear();
        // Pending bids are dropped too, so late bid answers are ignored by onBidAnswered.
        bidders.clear();
        bids.clear();
    }
}
