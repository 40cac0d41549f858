/*
 * Reports whether an interstitial load failed, with a message, or succeeded.
 */
package com.up.ads.wrapper.interstitial;

/**
 * The outcome of UPInterstitialWrapper.load.
 */
public interface UPInterstitialLoadCallback {
    void onLoadFailed(String errorMsg);

    void onLoadSuccessed(String cpPlaceId);
}
