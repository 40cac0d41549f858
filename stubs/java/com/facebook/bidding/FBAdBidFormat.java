package com.facebook.bidding;

/**
 * Stand-in for the Facebook Audience Network SDK's bid format (not the real SDK).
 */
public enum FBAdBidFormat {
    REWARDED_VIDEO,
    INTERSTITIAL
}
