package com.adcolony.sdk;

/**
 * Stand-in for the AdColony SDK (not the real SDK): only the version call this SDK makes.
 */
public final class AdColony {
    private AdColony() {
    }

    public static String getSDKVersion() {
        return "4.8.0";
    }
}
