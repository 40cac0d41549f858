package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost SDK (not the real SDK): only the version call this SDK makes.
 */
public final class Chartboost {
    private Chartboost() {
    }

    public static String getSDKVersion() {
        return "8.4.0";
    }
}
