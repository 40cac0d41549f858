package com.google.android.gms.ads.reward;

/**
 * Stand-in for the Google Mobile Ads (Admob) SDK's RewardedVideoAd class (not the real SDK). Empty:
 * the SDK only checks that it is present.
 */
public class RewardedVideoAd {
}
