/*
 * Wraps one Audience Network interstitial. load stores the caller's RewardCallback, initializes
 * Audience Network when needed and builds and loads the ad on the main thread. The shared
 * adListener field then turns the network's callbacks into load results on that callback and
 * show-time events on the AdEventListener. A child user with COPPA enabled blocks the adapter in
 * three places: create returns null, load returns early and isReady answers false.
 */
package com.up.ads.adapter.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.InterstitialAdapter;
import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.strategy.manager.RewardCallback;
import com.up.ads.tool.LogHelper;
import com.up.ads.version.AdapterVersions;

/**
 * Interstitial adapter for Facebook Audience Network: a plain load, no bidding.
 */
public class FacebookInterstitialAdapter extends InterstitialAdapter {
    private Context context;
    private InterstitialAd interstitialAd;
    /**
     * Replaced on each load; adListener reports to whichever callback the latest load stored.
     */
    private RewardCallback loadCallback;

    /**
     * Returns null instead of an adapter for a child user with COPPA on, so callers must handle
     * null.
     */
    public static FacebookInterstitialAdapter create(Context context) {
        if (UPAdsSdk.isChild() && AdapterConfig.getInstance().mCoppaEnabled) {
            return null;
        }
        return new FacebookInterstitialAdapter(context);
    }

    /**
     * Private, so instances come only from create.
     */
    private FacebookInterstitialAdapter(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return AdapterNames.FACEBOOK.getName();
    }

    @Override
    public void load(RewardCallback callback) {
        if (UPAdsSdk.isChild() && AdapterConfig.getInstance().mCoppaEnabled) {
            LogHelper.cpLogW("FacebookInterstitialAdapter coppa is child, skip load");
            return;
        }
        // A missing config or empty unit id ends the load with only a warning; the callback passed
        // in is never told.
        if (config == null || TextUtils.isEmpty(config.unitId)) {
            LogHelper.w("FacebookInterstitialAdapter 配置有错，请检查配置参数");
            return;
        }
        // Stored before the main-thread step, so failures raised there can reach the callback.
        loadCallback = callback;
        try {
            // Initialization errors are swallowed; the load below still runs, and any failure
            // shows up there.
            if (!AudienceNetworkAds.isInitialized(context)) {
                AudienceNetworkAds.initialize(context);
            }
        } catch (Throwable t) {
        }
        // Runs at once when load is called on the main thread, and is posted to it otherwise.
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // startLoad clears the shown mark and draws a new request id before the
                    // request goes out.
                    startLoad();
                    interstitialAd = new InterstitialAd(context, config.unitId);
                    interstitialAd.setAdListener(adListener);
                    interstitialAd.loadAd();
                } catch (Throwable t) {
                    // A throw while building or loading is reported to the callback, with the
                    // throwable's message appended to the fixed prefix.
                    if (loadCallback != null) {
                        loadCallback.onFailed(config.networkName, "FacebookInterstitialAdapter failed with throwable: " + t.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        if (UPAdsSdk.isChild() && AdapterConfig.getInstance().mCoppaEnabled) {
            return false;
        }
        // Besides COPPA, readiness needs a loaded ad that the network has not invalidated and
        // AdapterVersions.isFacebookEnabled returning true.
        return interstitialAd != null
                && interstitialAd.isAdLoaded()
                && !interstitialAd.isAdInvalidated()
                && AdapterVersions.isFacebookEnabled();
    }

    @Override
    public void show() {
        // When the ad is not ready, show does nothing and tells no one; a false return from the
        // network's show is reported as an open failure.
        if (isReady() && !interstitialAd.show() && listener != null) {
            listener.onAdOpenFail("Facebook Interstitial show return false");
        }
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            // The listener is detached first, so the old ad's callbacks no longer reach
            // adListener.
            interstitialAd.setAdListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    /**
     * One listener serves every load for the adapter's lifetime and reads listener and
     * loadCallback when each callback fires, so setting either later still takes effect.
     */
    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        // Left empty: the opened event is sent from onLoggingImpression.
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            // Every network error goes to loadCallback, at whatever stage it comes, and nothing
            // goes to listener.
            if (loadCallback != null) {
                loadCallback.onFailed(config.networkName, "FacebookInterstitialAdapter failed with code: " + error.getErrorCode() + " and message: " + error.getErrorMessage());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // onLoadSuccess stamps the load time before the callback, so isValid counts its hour
            // from this point.
            onLoadSuccess();
            if (loadCallback != null) {
                loadCallback.onLoaded(config.networkName);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The impression, not the display, reports the ad as opened.
            if (listener != null) {
                listener.onAdOpened();
            }
        }
    };
}
