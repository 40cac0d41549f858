package com.up.ads.adapter;

/**
 * What an interstitial adapter tells while its ad shows.
 */
public interface AdEventListener {
    /**
     * FacebookInterstitialAdapter calls this when impression logging fires, not on display.
     */
    void onAdOpened();

    void onAdEvent();

    void onAdOpenFail(String reason);

    void onAdClosed();

    void onAdClicked();
}
