package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK's initialisation entry (not the real SDK):
 * initialising only sets a flag.
 */
public final class AudienceNetworkAds {
    private static volatile boolean sInitialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static void initialize(Context context) {
        sInitialized = true;
    }
}
