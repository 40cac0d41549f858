package com.facebook.ads;

/**
 * Stand-in setting for the Facebook Audience Network SDK (not the real SDK): how long a shown
 * full-screen ad plays before it completes and closes. Tests may change it.
 */
public final class AdTiming {
    public static volatile long VIDEO_LENGTH_MS = 2000;

    private AdTiming() {
    }
}
