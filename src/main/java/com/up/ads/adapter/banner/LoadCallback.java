package com.up.ads.adapter.banner;

/**
 * The outcome of one banner load.
 */
public interface LoadCallback {
    void onLoaded();

    /**
     * From FacebookBannerAdapter, the error is the code and message joined by a space.
     */
    void onLoadFailed(String error);
}
