/*
 * Builds a vertical layout, turns on SDK debug output and starts the SDK through the Unity bridge
 * with an event callback that only prints. It then adds a banner view to the layout and creates an
 * interstitial whose show listener and load callback also only print. Both the interstitial and
 * the reward video are asked to load in onCreate. showInterstitial and showRewardVideo are for
 * later calls: each prints readiness and then calls show.
 */
package com.up.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.up.ads.UPAdsSdk;
import com.up.ads.unity.EventCallback;
import com.up.ads.unity.PolyProxy;
import com.up.ads.wrapper.banner.UPBannerAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.interstitial.UPInterstitialWrapper;

/**
 * A host app: starts the SDK as a Unity game does, shows a banner, and offers an interstitial
 * and a reward video, printing everything it hears.
 */
public class ExampleActivity extends Activity {
    /**
     * Kept as a field because showInterstitial uses it after onCreate returns; it is null until
     * onCreate has run.
     */
    private UPInterstitialWrapper interstitial;

    /**
     * Package-private and static so that ExampleRun can print through it with the same prefix; it
     * writes to standard output, not the Android log.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        UPAdsSdk.setDebuggable(true);
        // Starts the SDK through the Unity bridge, as a game would; each bridge event arrives in
        // onEvent as a type, an action and a placement id.
        PolyProxy.init(this, new EventCallback() {
            @Override
            public void onEvent(String type, String action, String placeId) {
                print("game event " + type + " (" + action + ") for " + placeId);
            }
        });

        // Banner for the placement named main; its listener is set before its view goes into the
        // layout.
        UPBannerAd banner = new UPBannerAd(this, "main");
        banner.setUpBannerAdListener(new UPBannerAdListener() {
            @Override
            public void onClicked() {
                print("banner clicked");
            }

            @Override
            public void onDisplayed() {
                print("banner displayed");
            }
        });
        // The banner view is added at once, before any banner is known to have loaded.
        layout.addView(banner.getBannerView());

        // Interstitial for the default placement, the same string as
        // FeatureKeys.DEFAULT_PLACEMENT.
        interstitial = new UPInterstitialWrapper(this, "default");
        interstitial.setUpInterstitialAdListener(new UPInterstitialAdListener() {
            @Override
            public void onClicked() {
                print("interstitial clicked");
            }

            @Override
            public void onClosed() {
                print("interstitial closed");
            }

            @Override
            public void onDisplayed() {
                print("interstitial displayed");
            }
        });
        // Load outcomes arrive through this callback, apart from the show-time listener above.
        interstitial.load(new UPInterstitialLoadCallback() {
            @Override
            public void onLoadFailed(String errorMsg) {
                print("interstitial failed to load: " + errorMsg);
            }

            @Override
            public void onLoadSuccessed(String cpPlaceId) {
                print("interstitial loaded for " + cpPlaceId);
            }
        });
        // The reward video is loaded only through the bridge; this class sets no listener of its
        // own for it.
        PolyProxy.loadRewardVideo();
    }

    public void showInterstitial() {
        // Readiness is printed before show is called, so the log shows whether there was an ad to
        // play; show is called either way.
        print("interstitial ready: " + interstitial.isReady());
        interstitial.show();
    }

    public void showRewardVideo() {
        print("reward video ready: " + PolyProxy.isRewardReady());
        // rv_main is the placement passed to the reward video show.
        PolyProxy.showRewardVideo("rv_main");
    }
}
