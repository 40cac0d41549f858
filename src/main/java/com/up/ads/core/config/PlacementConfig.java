/*
 * Wraps one placement's JSON object, parsing the ad type, trigger and adapter list once at
 * construction and reading every other setting from the JSON on each getter call, with a default
 * when the key is absent. parse picks the tagged subclass whenever the object carries a "tag" key.
 * Because getJson hands out the same object, later edits to it reach the getters but not the
 * values already parsed.
 */
package com.up.ads.core.config;

import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.core.trigger.Trigger;
import com.up.ads.strategy.config.TaggedStrategyConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One placement of the ad config: its networks, loading and showing rules.
 */
public class PlacementConfig {
    private final JSONObject json;
    private final String adType;
    private final ArrayList<AdapterItem> adapters = new ArrayList<>();
    private final Trigger trigger;

    protected PlacementConfig(String section, JSONObject json) {
        this.json = json;
        // The JSON's "ad_type" wins and the section name is only the fallback, e.g.
        // {"ad_type":"video"} under section "interstitial" gives "video".
        this.adType = json.optString("ad_type", section);
        // A missing "trigger" object passes null, which Trigger turns into a zero delay and no
        // target.
        this.trigger = new Trigger(json.optJSONObject("trigger"));
        JSONArray list = json.optJSONArray("adapters");
        // The null check sits in the loop condition, so a placement without "adapters" gets an
        // empty list instead of an exception.
        for (int i = 0; list != null && i < list.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, and that null is passed
            // to AdapterItem.parse as is.
            adapters.add(AdapterItem.parse(list.optJSONObject(i)));
        }
    }

    /**
     * A placement with a tag becomes a TaggedStrategyConfig.
     */
    public static PlacementConfig parse(String section, JSONObject json) {
        // Only the key's presence counts, so "tag": null or "" still yields the tagged config.
        if (json.has("tag")) {
            return new TaggedStrategyConfig(section, json);
        }
        return new PlacementConfig(section, json);
    }

    public String getName() {
        return json.optString("name");
    }

    public String getAdType() {
        return adType;
    }

    /**
     * Returns the live list, so a caller that changes it changes this placement's adapters.
     */
    public ArrayList<AdapterItem> getAdapters() {
        return adapters;
    }

    public int getMaxParallel() {
        // Defaults to 1 when the key is absent or not numeric.
        return json.optInt("max_parallel", 1);
    }

    public int getPreloadDelay() {
        return json.optInt("preload_delay");
    }

    public boolean isStateRestricted() {
        return json.optBoolean("state_restricted");
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public long getMinDelay() {
        return json.optLong("min_delay");
    }

    public long getMaxDelay() {
        return json.optLong("max_delay");
    }

    public boolean isRemindAfterClose() {
        return json.optBoolean("remind_after_close");
    }

    public boolean isShowAd() {
        // Unlike the other flags this defaults to true, so a placement shows unless "show_ad" is
        // set to false.
        return json.optBoolean("show_ad", true);
    }

    /**
     * In seconds.
     */
    public long getMinWatchTime() {
        return json.optLong("min_watch_time");
    }

    public boolean requiresNetwork() {
        return json.optBoolean("requires_network");
    }

    /**
     * Shows allowed per day; 0 means no limit.
     */
    public int getDailyLimit() {
        return json.optInt("daily_limit");
    }

    /**
     * Milliseconds between two shows; 0 means no limit.
     */
    public long getInterval() {
        return json.optLong("interval");
    }

    protected JSONObject getJson() {
        return json;
    }
}
