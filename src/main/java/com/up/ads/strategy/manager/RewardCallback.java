package com.up.ads.strategy.manager;

/**
 * The outcome of one load. Adapters report with their network name; AdapterManager hands the
 * strategy the AdapterItem.
 */
public interface RewardCallback<T> {
    void onLoaded(T item);

    void onFailed(T item, String reason);

    /**
     * AdapterManager passes price, payload and extra through unchanged.
     */
    void onBid(T item, double price, String payload, String extra);
}
