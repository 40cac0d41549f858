package com.up.ads.wrapper.video;

/**
 * The outcome of RewardVideoWrapper.load.
 */
public interface UPRewardVideoLoadCallback {
    void onLoadFailed();

    void onLoadSuccessed();
}
