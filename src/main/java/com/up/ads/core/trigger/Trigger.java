package com.up.ads.core.trigger;

import org.json.JSONObject;

/**
 * When a placement may show, and which network it prefers.
 */
public class Trigger {
    private final long delayMillis;
    private final String target;

    public Trigger(JSONObject json) {
        // 0 without a trigger section.
        delayMillis = json == null ? 0 : json.optLong("delay");
        // The isNull check keeps an explicit JSON null from reading as the text "null"; a missing
        // key also gives null.
        target = json == null || json.isNull("target") ? null : json.optString("target", null);
    }

    /**
     * Time after SDK init before the placement shows.
     */
    public long getDelayMillis() {
        return delayMillis;
    }

    /**
     * The network to prefer, or null.
     */
    public String getTarget() {
        return target;
    }
}
