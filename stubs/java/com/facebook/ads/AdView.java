package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Facebook Audience Network SDK's banner view (not the real SDK). Loading answers
 * on the main thread: for a non-empty placement id it shows one plain blue child view of the
 * AdSize's height, else it reports error 1001 "No fill". A tap on the view reports a click.
 * A destroyed view, or one without a listener, calls nothing.
 */
public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private volatile AdListener listener;
    private volatile boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdListener l = destroyed ? null : listener;
                if (l != null) {
                    l.onAdClicked(AdView.this);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // The ad is made up on the spot here; the real SDK requests it over the network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AdListener l = listener;
                if (!TextUtils.isEmpty(placementId)) {
                    showFill();
                    if (l != null) {
                        l.onAdLoaded(AdView.this);
                    }
                } else if (l != null) {
                    l.onError(AdView.this, new AdError(1001, "No fill"));
                }
            }
        });
    }

    private void showFill() {
        removeAllViews();
        View fill = new View(getContext());
        fill.setBackgroundColor(Color.BLUE);
        int heightDp = adSize != null ? adSize.getHeight() : 50;
        int heightPx = (int) (heightDp * getResources().getDisplayMetrics().density + 0.5f);
        addView(fill, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPx));
    }

    @Override
    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }
}
