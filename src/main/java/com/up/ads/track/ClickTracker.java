/*
 * Posts one click to the ad service's click path as a JSON body of id, request id and info, with
 * no context and no callback.
 */
package com.up.ads.track;

import com.up.ads.net.AuctionClient;
import com.up.ads.tool.LogHelper;

import org.json.JSONObject;

/**
 * Sends ad clicks to the ad service.
 */
public class ClickTracker {
    private static final ClickTracker sInstance = new ClickTracker();

    public static ClickTracker getInstance() {
        return sInstance;
    }

    public void reportClick(String id, String requestId, String info) {
        // Failures building the body or making the call are logged and never thrown to the caller.
        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("request_id", requestId);
            body.put("info", info);
            AuctionClient.call(null, "/click", body.toString(), null);
        } catch (Throwable e) {
            LogHelper.e("click not sent", e);
        }
    }
}
