package com.up.ads.adapter;

import com.up.ads.adapter.model.AffInfo;

/**
 * A reward video ad of one network.
 */
public abstract class RewardVideoAdapter extends Adapter {
    protected RewardAdListener listener;
    private final AffInfo affInfo = new AffInfo();

    public void setListener(RewardAdListener listener) {
        this.listener = listener;
    }

    /**
     * The report view of this ad; the same object on every call, kept up to date.
     */
    public AffInfo getAffInfo() {
        if (config == null) {
            return null;
        }
        // Refreshed on every call; callers holding the object see the latest request id.
        affInfo.update(config, getRequestId());
        return affInfo;
    }

    public int getPriority() {
        // 0 without config, while a parsed entry lacking priority gets 1.
        return config == null ? 0 : config.priority;
    }
}
