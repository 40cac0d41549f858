package com.up.ads.adapter;

/**
 * An interstitial ad of one network.
 */
public abstract class InterstitialAdapter extends Adapter {
    protected AdEventListener listener;

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * The ad's place among its placement's networks.
     */
    public int getIndex() {
        // 0 before setAdapterInfo, the same as a config entry without "sort".
        return config == null ? 0 : config.sortIndex;
    }
}
