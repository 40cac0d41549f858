package com.up.ads.wrapper.banner;

import android.app.Activity;

import com.up.ads.adapter.model.AdType;

/**
 * A banner placement: add getBannerView() to the layout.
 */
public class UPBannerAd extends BannerAd {
    public UPBannerAd(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * Tells the shared banner base which kind of ad this placement loads.
     */
    @Override
    public AdType getAdType() {
        return AdType.BANNER;
    }
}
