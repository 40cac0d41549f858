/*
 * Each load builds a new Audience Network AdView of 50 dp height for the configured unit id and
 * reports the outcome to the given LoadCallback, keeping the loading and loaded flags in step.
 * Clicks go to the base class's click listener, when one is set.
 */
package com.up.ads.adapter.facebook;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.up.ads.adapter.banner.LoadCallback;
import com.up.ads.adapter.banner.base.BannerAdapter;

/**
 * Banner adapter for Facebook Audience Network.
 */
public class FacebookBannerAdapter extends BannerAdapter {
    private final Context context;
    private AdView adView;

    public FacebookBannerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void load(final LoadCallback callback) {
        // The flags change before the request, so isLoading stays true from here until onError or
        // onAdLoaded.
        loading = true;
        loaded = false;
        // getAdapterInfo must be set before load, or this line throws a NullPointerException.
        adView = new AdView(context, getAdapterInfo().unitId, AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // A failed load leaves loaded false; the message is the error code, a space, then
                // the error text.
                loading = false;
                callback.onLoadFailed(error.getErrorCode() + " " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loading = false;
                loaded = true;
                callback.onLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (clickListener != null) {
                    clickListener.onClick();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adView.loadAd();
    }

    @Override
    public View getView() {
        // Null before the first load and after destroy.
        return adView;
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // release clears both flags, so isLoaded answers false after destroy.
        release();
    }
}
