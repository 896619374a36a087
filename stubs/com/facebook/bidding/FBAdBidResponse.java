package com.facebook.bidding;

import android.util.Log;

/**
 * Stand-in for Facebook's bidding kit FBAdBidResponse: one bid, its price and payload. The win or
 * loss notice the real kit sends to the auction is written to the log (tag FBAdBidding).
 */
public class FBAdBidResponse {
    public static final String PAYLOAD_PREFIX = "fbbid:";

    private final boolean success;
    private final String placementId;
    private final double price;
    private final String payload;

    FBAdBidResponse(boolean success, String placementId, double price, String payload) {
        this.success = success;
        this.placementId = placementId;
        this.price = price;
        this.payload = payload;
    }

    /** Whether the payload is a bid made for the placement. */
    public static boolean isBidFor(String payload, String placementId) {
        return payload != null && payload.startsWith(PAYLOAD_PREFIX + placementId + ":");
    }

    public boolean isSuccess() {
        return success;
    }

    public double getPrice() {
        return price;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getPayload() {
        return payload;
    }

    public void notifyWin() {
        Log.i("FBAdBidding", "win " + placementId + " price=" + price);
    }

    public void notifyLoss() {
        Log.i("FBAdBidding", "loss " + placementId + " price=" + price);
    }
}
