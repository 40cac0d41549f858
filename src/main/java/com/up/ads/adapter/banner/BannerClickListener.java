package com.up.ads.adapter.banner;

/**
 * Told when the user taps a banner.
 */
public interface BannerClickListener {
    /**
     * Only called when set; FacebookBannerAdapter drops taps while it is null.
     */
    void onClick();
}
