/*
 * Lets an adapter take part in bidding: it is given a BidListener, asked for a bid, and then asked
 * for the price it holds.
 */
package net.vallara.ads.base;

/**
 * An adapter whose vendor bids for the placement before it loads: requestBid asks for a bid, the
 * BidListener hears the price, and a load with bidding enabled loads the bid held.
 */
public interface BiddingAdapter {
    void setBidListener(BidListener listener);

    void requestBid();

    /**
     * The price of the bid held, or -1 when none is held.
     */
    double getBidPrice();
}
