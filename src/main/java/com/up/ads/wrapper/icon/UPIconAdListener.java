package com.up.ads.wrapper.icon;

/**
 * What the app hears about its icon ad.
 */
public interface UPIconAdListener {
    /**
     * UPIconAdWrapper calls this only after the image has been fetched and decoded too.
     */
    void onLoadSuccessed();

    void onLoadFailed();

    void onClicked();

    void onDisplayed();
}
