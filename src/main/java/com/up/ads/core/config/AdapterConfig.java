package com.up.ads.core.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.common.util.PrefStore;
import com.up.ads.config.manager.ConfigListener;
import com.up.ads.config.manager.NetworkListener;
import com.up.ads.core.load.LoadConfig;
import com.up.ads.core.strategy.LoadStrategyFactory;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.service.AccessPrivacyInfoService;
import com.up.ads.tool.LogHelper;
import com.up.ads.version.AdapterVersions;
import com.up.channel.Util;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad config that the ad service serves: its switches, its placements and the listeners told
 * when it or the network changes.
 */
public class AdapterConfig {
    /**
     * Preference key of the last config body that parsed; initCore reads it back before the fetch
     * answers.
     */
    private static final String KEY_CONFIG = "up_ads_config";
    private static AdapterConfig sInstance;

    /**
     * When on, every placement is looked up as the debug placement.
     */
    public static boolean useFixedPlacement = false;

    public boolean mFacebookEnabled;
    public boolean mAdmobEnabled;
    public boolean mRegistryEnabled;
    public boolean mCoppaEnabled;
    public boolean biddingEnabled;
    public boolean staggerLoading;
    public boolean auctionEnabled;
    public boolean bindActivityEnabled;
    public boolean bindContextEnabled;
    public boolean clickReportEnabled;
    public boolean preloadOnInit;
    public boolean preloadOnShow;

    private Context mContext;
    private JSONObject mJson = new JSONObject();
    private final Map<String, PlacementConfig> mConfigs = new HashMap<>();
    private final List<ConfigListener> mConfigListeners = new CopyOnWriteArrayList<>();
    private final List<NetworkListener> mNetworkListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Made lazily under the class lock, so concurrent first callers share one instance.
     */
    public static synchronized AdapterConfig getInstance() {
        if (sInstance == null) {
            sInstance = new AdapterConfig();
        }
        return sInstance;
    }

    /**
     * Keeps the application context, so the singleton never holds an Activity; a null argument
     * leaves the previous context. initCore and the init methods use it, so this must run first.
     */
    public void setContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Applies the last stored config, fetches the current one from the ad service, and starts
     * telling NetworkListeners about connectivity changes.
     */
    public void initCore() {
        // Applying the stored copy first gives placements from the start, before the fetch below
        // answers.
        String stored = PrefStore.getString(mContext, KEY_CONFIG);
        if (!TextUtils.isEmpty(stored)) {
            try {
                apply(new JSONObject(stored));
            } catch (Throwable e) {
                LogHelper.e("stored ad config unreadable", e);
            }
        }
        AuctionClient.call(mContext, "/config", null, new AuctionCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Parsing runs before the store, so a body that is not JSON never replaces the
                    // stored one. Listeners hear only of configs that applied.
                    apply(new JSONObject(result));
                    PrefStore.putString(mContext, KEY_CONFIG, result);
                    for (ConfigListener listener : mConfigListeners) {
                        listener.onConfigChanged();
                    }
                } catch (Throwable e) {
                    LogHelper.e("ad config unreadable", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                LogHelper.w("ad config not fetched: " + e.getMessage());
            }
        });
        // Registered once, however often initCore runs.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean available = Util.isNetworkAvailable(context);
                    for (NetworkListener listener : mNetworkListeners) {
                        listener.onNetworkChanged(true, available);
                    }
                }
            };
            mContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Replaces everything from the new body. A missing switch reads false, and a missing load
     * section resets LoadConfig to its defaults. Placements are keyed "type_name", so a later
     * entry with the same type and name replaces the earlier one.
     */
    private synchronized void apply(JSONObject json) {
        mJson = json;
        mRegistryEnabled = json.optBoolean("registry");
        mCoppaEnabled = json.optBoolean("coppa");
        biddingEnabled = json.optBoolean("bidding");
        staggerLoading = json.optBoolean("stagger");
        auctionEnabled = json.optBoolean("auction");
        bindActivityEnabled = json.optBoolean("bind_activity");
        bindContextEnabled = json.optBoolean("bind_context");
        clickReportEnabled = json.optBoolean("click_report");
        preloadOnInit = json.optBoolean("preload_on_init");
        preloadOnShow = json.optBoolean("preload_on_show");
        LoadConfig.getInstance().update(json.optJSONObject("load"));
        mConfigs.clear();
        for (AdType type : AdType.values()) {
            JSONArray list = json.optJSONArray(type.toString());
            for (int i = 0; list != null && i < list.length(); i++) {
                PlacementConfig config = PlacementConfig.parse(type.toString(), list.optJSONObject(i));
                mConfigs.put(type + "_" + config.getName(), config);
            }
        }
        // Runs under this lock; getConfigs takes the same lock, which the holding thread may
        // re-enter.
        initAds();
    }

    /**
     * Turns a network on when a placement lists it and its SDK is in the app.
     */
    public void initAds() {
        boolean facebook = false;
        boolean admob = false;
        for (PlacementConfig config : getConfigs()) {
            for (AdapterItem item : config.getAdapters()) {
                // A substring match, so any network name containing the adapter name counts.
                facebook |= item.networkName.contains(AdapterNames.FACEBOOK.getName());
                admob |= item.networkName.contains(AdapterNames.ADMOB.getName());
            }
        }
        mFacebookEnabled = facebook && AdapterVersions.isFacebookEnabled();
        mAdmobEnabled = admob && AdapterVersions.isAdmobEnabled();
    }

    public void initExtras() {
        AccessPrivacyInfoService.initPrivacyInfo(mContext);
    }

    public void initMediation() {
        // Skips a second Audience Network init.
        if (mFacebookEnabled && !AudienceNetworkAds.isInitialized(mContext)) {
            AudienceNetworkAds.initialize(mContext);
        }
        if (mAdmobEnabled) {
            MobileAds.initialize(mContext);
        }
    }

    /**
     * Preloads the strategy of every interstitial and reward placement.
     */
    public void loadAds() {
        for (PlacementConfig config : getConfigs()) {
            // Banners are not preloaded here.
            if (!AdType.BANNER.toString().equals(config.getAdType())) {
                LoadStrategyFactory.create(config).preload(mContext);
            }
        }
    }

    public synchronized List<PlacementConfig> getConfigs() {
        // A copy, so callers can iterate while apply rebuilds the map.
        return new java.util.ArrayList<>(mConfigs.values());
    }

    public synchronized PlacementConfig getConfig(String key) {
        return mConfigs.get(key);
    }

    public boolean isLogEnabled() {
        return mJson.optBoolean("log");
    }

    public boolean isDebugEnabled() {
        return mJson.optBoolean("debug");
    }

    /**
     * False inside the config's rest window [startHour, endHour).
     */
    public boolean isAdAvailable() {
        // With rest [1, 7], no ads show from 01:00 to 06:59. Start must be below end, since [22,
        // 6] leaves every hour available. Fewer than two entries means no window.
        JSONArray rest = mJson.optJSONArray("rest");
        if (rest == null || rest.length() < 2) {
            return true;
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour < rest.optInt(0) || hour >= rest.optInt(1);
    }

    public int getShowDelayGate() {
        // 0 when the config has none.
        return mJson.optInt("show_delay_gate");
    }

    /**
     * No duplicate check, so a listener added twice is called twice.
     */
    public void addConfigListener(ConfigListener listener) {
        mConfigListeners.add(listener);
    }

    public void removeConfigListener(ConfigListener listener) {
        mConfigListeners.remove(listener);
    }

    public void addNetworkListener(NetworkListener listener) {
        if (!mNetworkListeners.contains(listener)) {
            mNetworkListeners.add(listener);
        }
    }

    public void removeNetworkListener(NetworkListener listener) {
        mNetworkListeners.remove(listener);
    }
}
