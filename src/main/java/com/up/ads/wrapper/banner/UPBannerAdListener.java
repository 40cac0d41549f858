package com.up.ads.wrapper.banner;

/**
 * What the app hears about its banner.
 */
public interface UPBannerAdListener {
    /**
     * Carries no details; the app learns only that a click happened.
     */
    void onClicked();

    void onDisplayed();
}
