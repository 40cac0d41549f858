package com.chartboost.heliumsdk;

/**
 * Stand-in for the Chartboost Helium SDK (not the real SDK): only the version call this SDK makes.
 */
public final class HeliumSdk {
    private HeliumSdk() {
    }

    public static String getVersion() {
        return "2.11.0";
    }
}
