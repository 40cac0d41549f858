package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads (Admob) SDK's entry class (not the real SDK): the version
 * call and an initialise call that only records that it happened.
 */
public final class MobileAds {
    private static volatile boolean sInitialized;

    private MobileAds() {
    }

    public static String getVersionString() {
        return "19.8.0";
    }

    public static void initialize(Context context) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
