package com.up.ads.wrapper.interstitial;

/**
 * What the app hears while its interstitial shows.
 */
public interface UPInterstitialAdListener {
    void onClicked();

    void onClosed();

    void onDisplayed();
}
