package com.up.ads.config.manager;

/**
 * Told when connectivity changes.
 */
public interface NetworkListener {
    void onNetworkChanged(boolean isLast, boolean isNetworkAvailable);
}
