package com.up.ads.config.manager;

/**
 * Told each time a new ad config is in force.
 */
public interface ConfigListener {
    void onConfigChanged();
}
