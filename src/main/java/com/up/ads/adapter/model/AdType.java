package com.up.ads.adapter.model;

/**
 * The ad formats; the string form is the name of the format's section in the ad config.
 */
public enum AdType {
    BANNER, INTERSTITIAL, REWARDVIDEO;

    @Override
    public String toString() {
        // REWARDVIDEO gives "rewardvideo", the same as AdTypes.REWARDVIDEO.
        return name().toLowerCase();
    }
}
