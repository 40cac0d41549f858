/*
 * Base of one network's banner. It holds the config entry and ad format it was given, a click
 * listener, and two load flags that subclasses set from their load callbacks. release only clears
 * those flags; destroy is left to each subclass, which must drop its own view.
 */
package com.up.ads.adapter.banner.base;

import android.view.View;

import com.up.ads.adapter.banner.BannerClickListener;
import com.up.ads.adapter.banner.LoadCallback;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.AdapterItem;

/**
 * A banner of one network: loads into a view, and tells clicks.
 */
public abstract class BannerAdapter {
    /**
     * Null until setAdapterInfo is called; subclasses such as FacebookBannerAdapter read unitId
     * from it in load.
     */
    private AdapterItem adapterInfo;
    private AdType adType;
    protected BannerClickListener clickListener;
    /**
     * volatile so that a read on any thread sees the latest value written by a subclass's load
     * callback.
     */
    protected volatile boolean loading;
    protected volatile boolean loaded;

    public void setAdapterInfo(AdapterItem info) {
        adapterInfo = info;
    }

    public AdapterItem getAdapterInfo() {
        return adapterInfo;
    }

    public void setAdType(AdType type) {
        adType = type;
    }

    public AdType getAdType() {
        return adType;
    }

    public void setClickListener(BannerClickListener listener) {
        clickListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public abstract void load(LoadCallback callback);

    public abstract View getView();

    /**
     * Drops the load state, so that the next load starts again.
     */
    public void release() {
        loading = false;
        loaded = false;
    }

    public abstract void destroy();
}
