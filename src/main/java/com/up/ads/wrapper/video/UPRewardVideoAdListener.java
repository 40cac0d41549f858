package com.up.ads.wrapper.video;

/**
 * What the app hears while its reward video plays, and whether it is rewarded.
 */
public interface UPRewardVideoAdListener {
    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdDisplayed();

    void onVideoAdReward();

    void onVideoAdDontReward(String msg);
}
