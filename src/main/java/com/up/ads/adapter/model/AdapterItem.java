/*
 * Parses one network entry from its JSON object with the opt getters, so a missing key gives a
 * default instead of throwing; parse leaves the placement field unset.
 */
package com.up.ads.adapter.model;

import org.json.JSONObject;

/**
 * One network entry of a placement in the ad config.
 */
public class AdapterItem {
    public String networkName;
    public String unitId;
    public String appId;
    public boolean useBidding;
    public int priority;
    public int groupId;
    public int sortIndex;
    /**
     * The app's placement this entry was last shown for.
     */
    public String placement;

    public static AdapterItem parse(JSONObject json) {
        AdapterItem item = new AdapterItem();
        item.networkName = json.optString("network");
        item.unitId = json.optString("unit_id");
        // app_id defaults to null, while network and unit_id default to empty strings.
        item.appId = json.optString("app_id", null);
        item.useBidding = json.optBoolean("bidding");
        // priority defaults to 1, while group, sort and bidding default to 0 and false.
        item.priority = json.optInt("priority", 1);
        item.groupId = json.optInt("group");
        item.sortIndex = json.optInt("sort");
        return item;
    }

    public String getKey() {
        // Joins the network and the unit id, for example facebook and 123 give facebook_123; two
        // entries with the same pair share a key.
        return networkName + "_" + unitId;
    }

    public String getPlacement() {
        return placement;
    }
}
