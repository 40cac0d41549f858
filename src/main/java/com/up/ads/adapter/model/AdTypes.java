package com.up.ads.adapter.model;

/**
 * The ad_type values of the ad config's placements.
 */
public class AdTypes {
    /**
     * Equal to the lowercase AdType names, so either can be compared with the other.
     */
    public static final String INTERSTITIAL = "interstitial";
    public static final String REWARDVIDEO = "rewardvideo";
}
