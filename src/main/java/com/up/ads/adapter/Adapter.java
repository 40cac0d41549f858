package com.up.ads.adapter;

import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.strategy.manager.RewardCallback;

import java.util.UUID;

/**
 * One ad of one network: loads, tells whether it can show, shows. A loaded ad is valid until it
 * is shown or an hour has passed.
 */
public abstract class Adapter {
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms after onLoadSuccess.
     */
    private static final long EXPIRY_MILLIS = 60 * 60 * 1000L;
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;

    protected AdapterItem config;
    /**
     * Volatile so state written by a load callback on one thread is read up to date on another.
     */
    private volatile int loadState = STATE_IDLE;
    private volatile boolean shown;
    private volatile long loadedAt;
    /**
     * Set at construction, so getRequestId is never null before the first load.
     */
    private volatile String requestId = UUID.randomUUID().toString();
    private volatile boolean bidReady;
    private int selectionSource;

    public void setAdapterInfo(AdapterItem item) {
        config = item;
    }

    public AdapterItem getAdapterInfo() {
        return config;
    }

    public abstract void load(RewardCallback callback);

    public abstract String getType();

    public abstract boolean isReady();

    public abstract void show();

    public abstract void destroy();

    /**
     * Loaded, not yet shown and not expired.
     */
    public boolean isValid() {
        // Uses the wall clock, so a change of device time can shorten or stretch the hour.
        return loadState == STATE_LOADED && !shown && System.currentTimeMillis() - loadedAt < EXPIRY_MILLIS;
    }

    /**
     * Marks the ad as shown, right before it plays.
     */
    public void resetState() {
        shown = true;
    }

    /**
     * A load starts, with a new request id.
     */
    public void startLoad() {
        loadState = STATE_LOADING;
        // Clearing shown lets a reloaded ad become valid again after it was shown.
        shown = false;
        requestId = UUID.randomUUID().toString();
    }

    public void onLoadSuccess() {
        loadState = STATE_LOADED;
        loadedAt = System.currentTimeMillis();
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The network answered a bid for this ad.
     */
    public void onBidReady() {
        bidReady = true;
    }

    /**
     * The auction's outcome for this ad's bid.
     */
    public void onBidResult(boolean won) {
    }

    /**
     * What the auction report carries about this ad.
     */
    public String getBidInfo() {
        // Empty string, not null, until the network has answered a bid; then the current load's
        // request id.
        return bidReady ? requestId : "";
    }

    /**
     * How the strategy chose this ad: 4 auction order, 2 requested network, 3 config order.
     */
    public void setSelectionSource(int source) {
        selectionSource = source;
    }

    public int getSelectionSource() {
        return selectionSource;
    }

    public void recycleForPreload() {
    }

    public void restoreForPreload() {
    }
}
