package com.facebook.bidding;

/**
 * Stand-in for the Facebook Audience Network SDK's bid response (not the real SDK). It remembers
 * what the SDK told it: getOutcome() is "win", "loss" or null.
 */
public class FBAdBidResponse {
    private final boolean success;
    private final String placementId;
    private final double price;
    private volatile String outcome;

    FBAdBidResponse(boolean success, String placementId, double price) {
        this.success = success;
        this.placementId = placementId;
        this.price = price;
    }

    public boolean isSuccess() {
        return success;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return "USD";
    }

    public String getPlacementId() {
        return placementId;
    }

    /** The bid payload: made from the placement id and the price; null for a failed bid. */
    public String getPayload() {
        return success ? "bid:" + placementId + ":" + price : null;
    }

    public void notifyWin() {
        // Only recorded; the real SDK reports the outcome to its servers.
        outcome = "win";
    }

    public void notifyLoss() {
        outcome = "loss";
    }

    public String getOutcome() {
        return outcome;
    }
}
