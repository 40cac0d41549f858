package com.up.ads;

import com.up.ads.common.util.EventReporter;

/**
 * The base layer under UPAdsSdk: the zone as a common event parameter and the debug switch.
 */
public class UpBaseSdk {
    private static boolean sDebuggable;

    /**
     * Replaces __zone in the common parameters, so every later event carries foreign or domestic.
     */
    public static void init(android.content.Context ctx, boolean isForeign) {
        EventReporter.setParam("__zone", isForeign ? "foreign" : "domestic");
    }

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static boolean isDebuggable() {
        return sDebuggable;
    }
}
