package com.up.ads.net.callback;

/**
 * The answer of one call to the ad service, given on the main thread.
 */
public interface AuctionCallback<T> {
    void onSuccess(T result);

    /**
     * e covers a missing base URL, network or non-200 errors, and unreadable answers.
     */
    void onFailed(Exception e);
}
