/*
 * Keeps one ParallelStrategy per ad type and name for the life of the process, creating it on the
 * first request and pushing the given config into it on every call. Later callers with the same
 * key get the same object carrying the newest config.
 */
package com.up.ads.core.strategy;

import com.up.ads.adapter.Adapter;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.strategy.parallel.LoadStrategy;
import com.up.ads.strategy.parallel.ParallelStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * One strategy per placement, made once and given the placement's current config.
 */
public class LoadStrategyFactory {
    private static final Map<String, ParallelStrategy> sStrategies = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Adapter> LoadStrategy<T> create(PlacementConfig config) {
        if (config == null) {
            return null;
        }
        String key = config.getAdType() + "_" + config.getName();
        ParallelStrategy strategy = sStrategies.get(key);
        if (strategy == null) {
            strategy = new ParallelStrategy();
            sStrategies.put(key, strategy);
        }
        // Runs on reuse as well, so the last caller's config replaces the one a shared strategy
        // held before.
        strategy.setConfig(config);
        return strategy;
    }
}
