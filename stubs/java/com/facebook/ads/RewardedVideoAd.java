package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK's rewarded video (not the real SDK). No ad screen
 * exists: show() reports the impression, then completion and close after AdTiming.VIDEO_LENGTH_MS.
 * Tests find the shown ad with lastShown() and tap it with performClick().
 */
public class RewardedVideoAd extends FullScreenAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** The last instance whose show() succeeded, or null. */
    public static RewardedVideoAd lastShown() {
        return (RewardedVideoAd) LAST_SHOWN.get(RewardedVideoAd.class);
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        setListener(listener);
    }

    @Override
    void onEnded(AdListener listener) {
        RewardedVideoAdListener l = (RewardedVideoAdListener) listener;
        l.onRewardedVideoCompleted();
        l.onRewardedVideoClosed();
    }
}
