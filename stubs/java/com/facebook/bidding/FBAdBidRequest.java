package com.facebook.bidding;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the Facebook Audience Network SDK's bid request (not the real SDK). getFBBid answers
 * on a new background thread: a successful bid at sBidPrice for a non-empty placement id, else a
 * failed one.
 */
public class FBAdBidRequest {
    /** The price every successful bid carries; tests may change it. */
    public static volatile double sBidPrice = 1.5;
    /** Every answer given, so a test can see what the SDK told each bid. */
    public static final java.util.List<FBAdBidResponse> RESPONSES = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final String placementId;

    /** Only the placement id matters to the stand-in; the other arguments are accepted and ignored. */
    public FBAdBidRequest(Context context, String appId, String placementId, FBAdBidFormat format) {
        this.placementId = placementId;
    }

    public FBAdBidRequest withPlatformId(String platformId) {
        return this;
    }

    public void getFBBid(final BidResponseCallback callback) {
        final double price = sBidPrice;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decided locally here; the real SDK asks Facebook's bidding servers.
                boolean success = !TextUtils.isEmpty(placementId);
                FBAdBidResponse response = new FBAdBidResponse(success, placementId, success ? price : 0);
                RESPONSES.add(response);
                if (callback != null) {
                    callback.handleBidResponse(response);
                }
            }
        }, "FBAdBidRequest").start();
    }

    /** Receives the answer of getFBBid. */
    public interface BidResponseCallback {
        void handleBidResponse(FBAdBidResponse response);
    }
}
