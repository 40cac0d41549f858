package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's build constants (not the real SDK); the SDK
 * reads VERSION_NAME by reflection.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "6.2.0";

    private BuildConfig() {
    }
}
