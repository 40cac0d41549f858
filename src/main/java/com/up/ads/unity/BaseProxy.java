package com.up.ads.unity;

/**
 * The base of the Unity bridge.
 */
public class BaseProxy {

    /**
     * Holds the Unity managers' event dispatch while the app is in the background.
     */
    public static void onApplicationFocus(boolean focus) {
        // false holds dispatch and true resumes it; IconAdManager is not touched.
        InterstitialManager.getInstance().setDispatchEnabled(focus);
        RewardVideoManager.getInstance().setDispatchEnabled(focus);
    }
}
