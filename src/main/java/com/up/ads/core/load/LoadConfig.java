/*
 * Holds the load section in one shared instance whose JSON is replaced by update; each getter
 * reads the current object and falls back to a default when its key is missing. Per-type values
 * come from nested objects keyed by the type's string form.
 */
package com.up.ads.core.load;

import com.up.ads.adapter.model.AdType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad config's load section: retries, delays and the ready-check log, with defaults.
 */
public class LoadConfig {
    private static final LoadConfig sInstance = new LoadConfig();
    private JSONObject json = new JSONObject();

    public static LoadConfig getInstance() {
        return sInstance;
    }

    public void update(JSONObject load) {
        // Null becomes an empty object so every getter returns its default instead of throwing.
        json = load == null ? new JSONObject() : load;
    }

    public int getMaxRetryCount() {
        return json.optInt("max_retry", 3);
    }

    /**
     * The delay before retry number retryCount (from 0); past the list, its last delay.
     */
    public long getRetryDelay(int retryCount) {
        JSONArray delays = json.optJSONArray("retry_delays");
        if (delays == null || delays.length() == 0) {
            // Without a list the delay grows linearly: retry 0 waits 5000 ms, retry 2 waits 15000
            // ms.
            return 5000L * (retryCount + 1);
        }
        // With [1000, 3000], retry 0 gives 1000 and retry 5 is clamped to index 1, giving 3000.
        return delays.optLong(Math.min(retryCount, delays.length() - 1));
    }

    public long getInitialDelay(AdType type) {
        return byType("initial_delay", type.toString());
    }

    public long getReadyTimeout(AdType type) {
        return byType("ready_timeout", type.toString());
    }

    public long getPreloadDelay(String adType) {
        return byType("preload_delay", adType);
    }

    public long getAuctionDelay() {
        return json.optLong("auction_delay", 1000L);
    }

    public boolean isReadyLogEnabled() {
        return json.optBoolean("ready_log");
    }

    private long byType(String key, String type) {
        JSONObject values = json.optJSONObject(key);
        // A missing nested object and a missing type inside it both give 0, e.g. no
        // "ready_timeout" object means a 0 timeout for every type.
        return values == null ? 0L : values.optLong(type);
    }
}
