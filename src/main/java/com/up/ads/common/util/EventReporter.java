/*
 * Each getInstance call returns a new builder, so an event name and its parameters never carry
 * over to another send. The common parameters are static and shared by every instance. send merges
 * the two maps, wraps them as event and params in a JSON body, and posts it to /event through
 * AuctionClient; a failure is only logged. Nothing is sent while events are disabled in this
 * process or the stored privacy status is Defined.
 */
package com.up.ads.common.util;

import com.up.ads.UPAdsSdk;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Sends events, with the common parameters, to the ad service:
 * getInstance().setEvent(name).setParams(map).send().
 */
public class EventReporter {
    /**
     * A ConcurrentHashMap, so setParam can run on any thread while send copies the map; it rejects
     * null keys and values.
     */
    private static final Map<String, String> sCommonParams = new ConcurrentHashMap<>();
    private static boolean sDisabled;

    private String mEvent;
    private Map<String, String> mParams;

    public static EventReporter getInstance() {
        // Not a singleton: each call returns a new instance.
        return new EventReporter();
    }

    public static void setParam(String key, String value) {
        sCommonParams.put(key, value);
    }

    public static void setParamIfAbsent(String key, String value) {
        // Keeps any value already present, so the first setter wins here, while setParam
        // overwrites.
        sCommonParams.putIfAbsent(key, value);
    }

    /**
     * Stops all sending in this process; after a restart the stored Defined status keeps it off.
     */
    public static void disableEvents() {
        sDisabled = true;
    }

    private static boolean isDisabled() {
        // The privacy status is read again on every send, so a change takes effect for the next
        // event.
        return sDisabled || UPAdsSdk.getAccessPrivacyInfoStatus(UPAdsSdk.getContext())
                == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined;
    }

    public EventReporter setEvent(String event) {
        mEvent = event;
        return this;
    }

    public EventReporter setParams(Map<String, String> params) {
        mParams = params;
        return this;
    }

    public void send() {
        if (isDisabled() || mEvent == null) {
            return;
        }
        try {
            Map<String, String> all = new HashMap<>(sCommonParams);
            if (mParams != null) {
                // Event parameters go in after the common ones, so on a shared key the event's
                // value wins; for example, a __zone passed here replaces the common zone.
                all.putAll(mParams);
            }
            JSONObject body = new JSONObject();
            body.put("event", mEvent);
            body.put("params", new JSONObject(all));
            AuctionClient.call(null, "/event", body.toString(), new AuctionCallback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailed(Exception e) {
                    LogHelper.d("event not sent: " + e.getMessage());
                }
            });
        } catch (Throwable e) {
            // JSON and client errors are caught, so send never throws to its caller.
            LogHelper.e("event not sent", e);
        }
    }
}
