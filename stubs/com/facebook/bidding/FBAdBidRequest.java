package com.facebook.bidding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for Facebook's bidding kit FBAdBidRequest. A request with an app id and a placement id
 * answers on the main looper with a bid: a price in USD CPM, taken from the placement id, and a
 * payload that the placement's loadAdFromBid accepts. A request without them answers unsuccessful.
 */
public class FBAdBidRequest {
    private final String appId;
    private final String placementId;
    private final FBAdBidFormat format;

    public FBAdBidRequest(Context context, String appId, String placementId, FBAdBidFormat format) {
        this.appId = appId;
        this.placementId = placementId;
        this.format = format;
    }

    public void getFBBid(final BidResponseCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
                callback.handleBidResponse(new FBAdBidResponse(false, placementId, 0, null));
                return;
            }
            // The price is made locally from the placement id's hash, 0.50 to 10.73 USD, with no
            // request to Facebook's bidding server as the real kit makes.
            double price = 0.5 + (placementId.hashCode() & 0x3ff) / 100.0;
            String payload = FBAdBidResponse.PAYLOAD_PREFIX + placementId + ":" + format + ":" + UUID.randomUUID();
            callback.handleBidResponse(new FBAdBidResponse(true, placementId, price, payload));
        });
    }

    public interface BidResponseCallback {
        void handleBidResponse(FBAdBidResponse response);
    }
}
