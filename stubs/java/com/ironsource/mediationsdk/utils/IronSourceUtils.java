package com.ironsource.mediationsdk.utils;

/**
 * Stand-in for the ironSource SDK's utilities (not the real SDK): only the version call this SDK makes.
 */
public final class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "7.2.1";
    }
}
