/*
 * Holds at most one BidListener and forwards bid outcomes to it; when no listener is set, the
 * outcome is dropped without error.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.util.AdError;

/**
 * Passes a bidding adapter's bid outcome to the BidListener set, if any.
 */
public class BidNotifier {
    private BidListener listener;

    public void setListener(BidListener listener) {
        this.listener = listener;
    }

    public void notifyBidSucceeded(BiddingAdapter adapter, double price) {
        if (listener != null) {
            listener.onBidSucceeded(adapter, price);
        }
    }

    public void notifyBidFailed(BiddingAdapter adapter, AdError error) {
        if (listener != null) {
            listener.onBidFailed(adapter, error);
        }
    }
}
