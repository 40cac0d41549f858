package com.up.ads.strategy.config;

import com.up.ads.core.config.PlacementConfig;

import org.json.JSONObject;

/**
 * A placement with a tag, such as "boot" for the placement loaded at app start.
 */
public class TaggedStrategyConfig extends PlacementConfig {
    public TaggedStrategyConfig(String section, JSONObject json) {
        super(section, json);
    }

    public String getTag() {
        // Empty string, never null, when the config has no tag.
        return getJson().optString("tag");
    }
}
