package com.up.ads.unity;

/**
 * The static calls a Unity game makes into the SDK.
 */
public class PolyProxy extends BaseProxy {
    private static boolean sUnityGame;

    /**
     * True once a Unity game has started the SDK through this bridge.
     */
    public static boolean isUnityGame() {
        return sUnityGame;
    }
}
