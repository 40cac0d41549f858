package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads (Admob) SDK's InterstitialAd class (not the real SDK). Empty: the SDK
 * only checks that it is present.
 */
public class InterstitialAd {
}
