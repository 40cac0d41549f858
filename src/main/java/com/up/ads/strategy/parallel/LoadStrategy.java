package com.up.ads.strategy.parallel;

import android.content.Context;

import com.up.ads.adapter.Adapter;
import com.up.ads.core.config.PlacementConfig;

import java.util.HashSet;

/**
 * How a placement loads its networks and picks the ad to show.
 */
public interface LoadStrategy<T extends Adapter> {
    void setConfig(PlacementConfig config);

    /**
     * Loads with this context while it lives.
     */
    void bindContext(Context context);

    void load(Context context);

    void preload(Context context);

    T getAdapter(Context context, String networkName, boolean reload);

    void releaseAdapter(T adapter, String name);

    /**
     * A HashSet, so no id appears twice; the caller gets the set itself, per this signature.
     */
    HashSet<String> getLoadedAdapterIds();
}
