package com.up.ads.adapter;

/**
 * What a reward video adapter tells while its ad plays.
 */
public interface RewardAdListener {
    /**
     * The reward-video counterpart of AdEventListener, with onAdRewarded in place of onAdEvent.
     */
    void onAdOpened();

    void onAdRewarded();

    void onAdOpenFailed(String message);

    void onAdClosed();

    void onAdClicked();
}
