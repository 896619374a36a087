/*
 * Receives a bidding adapter's bid result, a price on success or an AdError on failure.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.util.AdError;

/**
 * Told the outcome of a BiddingAdapter's requestBid.
 */
public interface BidListener {
    void onBidSucceeded(BiddingAdapter adapter, double price);

    void onBidFailed(BiddingAdapter adapter, AdError error);
}
