package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in behaviour shared by the Facebook Audience Network SDK's full-screen ads (not the real
 * SDK). Loading answers on the main thread: loaded for a placement id of the form app_placement,
 * or a bid payload made from one, else error 1001 "No fill". Showing reports the impression, then
 * after AdTiming.VIDEO_LENGTH_MS the end of the ad. A destroyed ad, or one without a listener,
 * calls nothing.
 */
abstract class FullScreenAd implements Ad {
    /** The last instance of each kind whose show() succeeded. */
    static final java.util.Map<Class<?>, FullScreenAd> LAST_SHOWN = new java.util.concurrent.ConcurrentHashMap<>();
    private final String placementId;
    private volatile AdListener listener;
    private volatile boolean loaded;
    private volatile boolean shown;
    private volatile boolean destroyed;

    FullScreenAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Called on the main thread when the ad is displayed, before onLoggingImpression. */
    void onDisplayed(AdListener listener) {
    }

    /** Called on the main thread when the ad has played for the video length. */
    abstract void onEnded(AdListener listener);

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        load(placementId);
    }

    public void loadAdFromBid(String payload) {
        load(payload);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return shown || destroyed;
    }

    public boolean show() {
        if (!loaded || shown || destroyed) {
            return false;
        }
        shown = true;
        LAST_SHOWN.put(getClass(), this);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                AdListener l = liveListener();
                if (l != null) {
                    onDisplayed(l);
                    l.onLoggingImpression(FullScreenAd.this);
                }
            }
        });
        // A timer ends the ad here; the real SDK reports the end only when the user closes it.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdListener l = liveListener();
                if (l != null) {
                    onEnded(l);
                }
            }
        }, AdTiming.VIDEO_LENGTH_MS);
        return true;
    }

    /** Acts as the user tapping the ad: reports a click to the listener. */
    public void performClick() {
        AdListener l = liveListener();
        if (l != null) {
            l.onAdClicked(this);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    private AdListener liveListener() {
        return destroyed ? null : listener;
    }

    private void load(final String key) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AdListener l = listener;
                // Only the underscore is checked here; the real SDK asks its servers for an ad.
                if (!TextUtils.isEmpty(key) && key.contains("_")) {
                    loaded = true;
                    if (l != null) {
                        l.onAdLoaded(FullScreenAd.this);
                    }
                } else if (l != null) {
                    l.onError(FullScreenAd.this, new AdError(1001, "No fill"));
                }
            }
        });
    }
}
