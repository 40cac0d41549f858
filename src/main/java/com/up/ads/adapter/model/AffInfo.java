/*
 * update copies the network and unit id out of a config entry and rebuilds affInfoJson from that
 * entry plus the request id. cpPlacement is left untouched by update.
 */
package com.up.ads.adapter.model;

import org.json.JSONObject;

/**
 * The report view of a reward video adapter.
 */
public class AffInfo {
    public String network;
    public String affInfoJson;
    public String cpPlacement;
    private String unitId;

    public void update(AdapterItem item, String requestId) {
        network = item.networkName;
        unitId = item.unitId;
        try {
            JSONObject json = new JSONObject();
            json.put("network", item.networkName);
            json.put("unit_id", item.unitId);
            // A null appId makes put remove the app_id key instead of storing a null.
            json.put("app_id", item.appId);
            json.put("priority", item.priority);
            json.put("request_id", requestId);
            affInfoJson = json.toString();
        } catch (Exception e) {
            // On a failure the JSON becomes null, while network and unitId keep their new values.
            affInfoJson = null;
        }
    }

    public String getId() {
        return unitId;
    }
}
