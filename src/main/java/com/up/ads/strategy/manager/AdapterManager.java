/*
 * Creates one network adapter per item key and tracks it in two concurrent maps: loadingAdapters
 * while a load is in flight and loadedAdapters once it reports loaded. loadAdapter wires an inner
 * callback that moves the adapter between the maps and forwards each outcome to the strategy's
 * callback with the AdapterItem instead of the network name. setAuctionResult finds the adapter in
 * either map and passes on the bid outcome; removeAdapter drops a loaded one.
 */
package com.up.ads.strategy.manager;

import android.content.Context;

import com.up.ads.adapter.Adapter;
import com.up.ads.adapter.facebook.FacebookInterstitialAdapter;
import com.up.ads.adapter.facebook.FacebookRewardAdapter;
import com.up.ads.adapter.model.AdTypes;
import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.tool.LogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes, loads and keeps the adapters of all placements, by adapter key.
 */
public class AdapterManager {
    private static final AdapterManager sInstance = new AdapterManager();
    private final Map<String, Adapter> loadingAdapters = new ConcurrentHashMap<>();
    private final Map<String, Adapter> loadedAdapters = new ConcurrentHashMap<>();

    public static AdapterManager getInstance() {
        return sInstance;
    }

    /**
     * Makes the adapter for the item's network and the placement's ad type and loads it. A key
     * that is loading already is not loaded twice.
     */
    public void loadAdapter(Context context, PlacementConfig config, final AdapterItem item, final RewardCallback<AdapterItem> callback) {
        final String key = item.getKey();
        // Only loading keys are skipped; a key already in loadedAdapters loads again, and its
        // entry is replaced when the new load succeeds.
        if (loadingAdapters.containsKey(key)) {
            return;
        }
        final Adapter adapter = create(context, config.getAdType(), item.networkName);
        if (adapter == null) {
            callback.onFailed(item, "adapter_factory_return_null");
            return;
        }
        adapter.setAdapterInfo(item);
        // Put in before load is called so a second request for the key during the load is skipped.
        loadingAdapters.put(key, adapter);
        final RewardCallback<String> adapterCallback = new RewardCallback<String>() {
            @Override
            public void onLoaded(String network) {
                // The two-argument remove drops the entry only while it still maps to this
                // adapter, so a newer adapter under the same key is left alone.
                loadingAdapters.remove(key, adapter);
                loadedAdapters.put(key, adapter);
                callback.onLoaded(item);
            }

            @Override
            public void onFailed(String network, String reason) {
                LogHelper.i(key + " load failed: " + reason);
                loadingAdapters.remove(key, adapter);
                callback.onFailed(item, reason);
            }

            @Override
            public void onBid(String network, double price, String payload, String extra) {
                callback.onBid(item, price, payload, extra);
            }
        };
        try {
            adapter.load(adapterCallback);
        } catch (Throwable e) {
            // A throwing load is reported as an ordinary failure, which also clears its loading
            // entry.
            adapterCallback.onFailed(item.networkName, "load threw " + e);
        }
    }

    private static Adapter create(Context context, String adType, String network) {
        // Only the two Facebook names get an adapter: rewarded video takes the reward adapter and
        // any other ad type the interstitial one; other networks give null, reported as
        // adapter_factory_return_null.
        if (network.equals(AdapterNames.FACEBOOK.getName()) || network.equals(AdapterNames.FACEBOOK_R.getName())) {
            if (AdTypes.REWARDVIDEO.equals(adType)) {
                return FacebookRewardAdapter.create(context);
            }
            return FacebookInterstitialAdapter.create(context);
        }
        return null;
    }

    public Map<String, Adapter> getLoadedAdapters() {
        return loadedAdapters;
    }

    public Adapter getLoadedAdapter(String key) {
        return loadedAdapters.get(key);
    }

    public void removeAdapter(String key) {
        loadedAdapters.remove(key);
    }

    /**
     * Tells the adapter of that key, loading or loaded, whether its bid won.
     */
    public void setAuctionResult(String key, boolean won) {
        Adapter adapter = loadingAdapters.get(key);
        if (adapter == null) {
            adapter = loadedAdapters.get(key);
        }
        if (adapter != null) {
            // A lost bid loads nothing, so its adapter stops counting as loading.
            if (!won) {
                loadingAdapters.remove(key, adapter);
            }
            adapter.onBidResult(won);
        }
    }
}
