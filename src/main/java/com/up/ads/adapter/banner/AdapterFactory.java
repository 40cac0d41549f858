package com.up.ads.adapter.banner;

import android.content.Context;

import com.up.ads.adapter.banner.base.BannerAdapter;
import com.up.ads.adapter.facebook.FacebookBannerAdapter;
import com.up.ads.adapter.model.AdapterNames;

/**
 * Makes the banner adapter of a network, or null for a network without one.
 */
public class AdapterFactory {
    public static BannerAdapter create(Context context, String network) {
        // facebook and facebook_r share one adapter, matched exactly; every other name gives null,
        // which callers must handle.
        if (AdapterNames.FACEBOOK.getName().equals(network) || AdapterNames.FACEBOOK_R.getName().equals(network)) {
            return new FacebookBannerAdapter(context);
        }
        return null;
    }
}
