/*
 * Gives a Unity game static entry points into the SDK. init marks the process as a Unity game,
 * gives the interstitial, reward video and icon managers the game's Activity and event callback,
 * then starts the SDK with the automatic zone. Each remaining method forwards its arguments to one
 * of those managers' singletons, the report methods included.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.UPAdsSdk;

/**
 * The static calls a Unity game makes into the SDK.
 */
public class PolyProxy extends BaseProxy {
    /**
     * Static and never reset here, so it stays true for the rest of the process once init has run.
     */
    private static boolean sUnityGame;

    /**
     * True once a Unity game has started the SDK through this bridge.
     */
    public static boolean isUnityGame() {
        return sUnityGame;
    }

    /**
     * Starts the SDK for the game's Activity; the game hears every ad event through callback.
     */
    public static void init(Activity activity, EventCallback callback) {
        // Set first, so isUnityGame already answers true while UPAdsSdk.init runs.
        sUnityGame = true;
        InterstitialManager.getInstance().setActivity(activity);
        InterstitialManager.getInstance().setCallback(callback);
        RewardVideoManager.getInstance().setActivity(activity);
        RewardVideoManager.getInstance().setCallback(callback);
        IconAdManager.getInstance().setActivity(activity);
        IconAdManager.getInstance().setCallback(callback);
        // Runs after the managers are wired, so they already hold the Activity and callback when
        // the SDK starts.
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
    }

    public static void loadInterstitial(String cpPlaceId) {
        InterstitialManager.getInstance().loadInterstitial(cpPlaceId);
    }

    public static boolean isInterstitialReady(String cpPlaceId) {
        return InterstitialManager.getInstance().isReady(cpPlaceId);
    }

    public static void showInterstitial(String cpPlaceId) {
        InterstitialManager.getInstance().showInterstitial(cpPlaceId);
    }

    public static void reportInterstitialDidShow(String cpPlaceId, String message) {
        InterstitialManager.getInstance().reportDidShow(cpPlaceId, message);
    }

    public static void reportInterstitialDidClick(String cpPlaceId, String message) {
        InterstitialManager.getInstance().reportDidClick(cpPlaceId, message);
    }

    public static void reportInterstitialDidClose(String cpPlaceId, String message) {
        InterstitialManager.getInstance().reportDidClose(cpPlaceId, message);
    }

    /**
     * Reward video load and readiness take no placement id, unlike the interstitial calls, while
     * showing one does.
     */
    public static void loadRewardVideo() {
        RewardVideoManager.getInstance().loadRewardVideo();
    }

    public static boolean isRewardReady() {
        return RewardVideoManager.getInstance().isReady();
    }

    public static void showRewardVideo(String cpPlaceId) {
        RewardVideoManager.getInstance().showRewardVideo(cpPlaceId);
    }

    public static void reportRewardShowDid(String message) {
        RewardVideoManager.getInstance().reportShowDid(message);
    }

    public static void reportRewardGiven(String message) {
        RewardVideoManager.getInstance().reportRewardGiven(message);
    }

    public static void reportRewardCancel(String message) {
        RewardVideoManager.getInstance().reportRewardCancel(message);
    }

    public static void reportRewardClick(String message) {
        RewardVideoManager.getInstance().reportRewardClick(message);
    }

    public static void reportRewardClose(String message) {
        RewardVideoManager.getInstance().reportRewardClose(message);
    }

    public static void loadIcon(int x, int y, int width, int height, int interval, String placeId) {
        // Position, size and interval go to IconAdManager unchanged; their units are that
        // manager's.
        IconAdManager.getInstance().loadIcon(x, y, width, height, interval, placeId);
    }

    public static void removeIcon(String placeId) {
        IconAdManager.getInstance().removeIcon(placeId);
    }
}
