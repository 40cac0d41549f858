package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Publisher Services SDK (not the real SDK): only the version call this SDK makes.
 */
public final class AdRegistration {
    private AdRegistration() {
    }

    public static String getVersion() {
        return "9.5.0";
    }
}
