package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK's interstitial (not the real SDK). No ad screen
 * exists: show() reports displayed and the impression, then dismissed after
 * AdTiming.VIDEO_LENGTH_MS. Tests find the shown ad with lastShown() and tap it with performClick().
 */
public class InterstitialAd extends FullScreenAd {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** The last instance whose show() succeeded, or null. */
    public static InterstitialAd lastShown() {
        return (InterstitialAd) LAST_SHOWN.get(InterstitialAd.class);
    }

    public void setAdListener(InterstitialAdListener listener) {
        setListener(listener);
    }

    @Override
    void onDisplayed(AdListener listener) {
        ((InterstitialAdListener) listener).onInterstitialDisplayed(this);
    }

    @Override
    void onEnded(AdListener listener) {
        ((InterstitialAdListener) listener).onInterstitialDismissed(this);
    }
}
