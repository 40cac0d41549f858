package com.unity3d.ads;

/**
 * Stand-in for the Unity Ads SDK (not the real SDK): only the version call this SDK makes.
 */
public final class UnityAds {
    private UnityAds() {
    }

    public static String getVersion() {
        return "4.2.1";
    }
}
