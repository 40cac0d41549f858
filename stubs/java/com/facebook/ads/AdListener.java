package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's ad listener (not the real SDK).
 */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
