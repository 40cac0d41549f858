package jp.maio.sdk.android;

/**
 * Stand-in for the maio SDK (not the real SDK): only the version call this SDK makes.
 */
public final class MaioAds {
    private MaioAds() {
    }

    public static String getSdkVersion() {
        return "1.1.16";
    }
}
