package com.up.ads.unity;

/**
 * What the SDK tells the Unity game; a Unity script implements it through AndroidJavaProxy.
 */
public interface EventCallback {
    /**
     * A single instance receives the events of all three managers, as set in PolyProxy.init.
     */
    void onEvent(String type, String action, String placeId);
}
