/*
 * Runs one banner placement: it looks up the placement's config, builds a RelativeLayout
 * container, and after the ad type's initial delay asks every network adapter in the config to
 * load at once. The loaded adapter with the lowest list position wins, and its view replaces
 * whatever the container holds. Failed loads retry per list position with delays from LoadConfig.
 * Loading waits for connectivity through the network listener, and a missing config waits for a
 * config change through the config listener. Callers get the container from getBannerView and must
 * call destroy to cancel pending work and unregister both listeners.
 */
package com.up.ads.wrapper.banner;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.config.manager.ConfigListener;
import com.up.ads.config.manager.NetworkListener;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.load.LoadConfig;
import com.up.ads.adapter.banner.AdapterFactory;
import com.up.ads.adapter.banner.BannerClickListener;
import com.up.ads.adapter.banner.LoadCallback;
import com.up.ads.adapter.banner.base.BannerAdapter;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.tool.LogHelper;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.EventReporter;
import com.up.ads.common.util.NetworkUtils;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.debug.DebugFlags;
import com.up.ads.debug.DebugLogger;
import com.up.ads.task.safe.SafeRunnable;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * banner广告
 */
abstract class BannerAd implements NetworkListener {

    /**
     * Suffix of the config key and the placement value in every reported event; in fixed-placement
     * mode initBannerAd overwrites it with the debug placement.
     */
    private String mPlacement;

    /**
     * Held weakly so this object does not keep the Activity alive; each later mContext.get() may
     * return null once that context is collected.
     */
    private WeakReference<Context> mContext;

    /**
     * Stays null when no config matched; getBannerView then hides the container, and no load is
     * scheduled.
     */
    private PlacementConfig mConfig;
    /**
     * Created lazily by initBannerAd or getBannerView; only addAdView changes its children.
     */
    private RelativeLayout mParentView;
    /**
     * Adapter whose view is currently in the container; it is destroyed when a better-ranked
     * adapter replaces it, or in destroy.
     */
    private BannerAdapter mBannerAdapter;
    //需要监听网络变化的流程
    private boolean isAddNetworkListener;
    //无网络等待连接
    private boolean isWaitNetworkAvailable;
    //当前banner的层级
    private int mIndex = 99;
    /**
     * Retry counts keyed by the adapter's list position; onLoaded resets a position to 0, so a
     * later failure starts its retries over.
     */
    private Map<Integer, Integer> mRetryMap = new HashMap<Integer, Integer>();
    /**
     * Created at most once, and kept registered until destroy.
     */
    private ConfigListener mConfigListener;

    /**
     * 外部通知
     */
    private UPBannerAdListener mUpBannerAdListener;


    /**
     * The Activity is kept as the context, so the container is built on it.
     */
    protected BannerAd(Activity activity, String placement) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        mContext = new WeakReference<>(activity);

        this.mPlacement = placement;
        initBannerAd();
    }

    protected BannerAd(Context context, String placement) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // A non-Activity context is swapped for the SDK's context before it is stored.
        if (!(context instanceof Activity)) {
            context = UPAdsSdk.getContext();
        }
        mContext = new WeakReference<>(context);
        this.mPlacement = placement;
        initBannerAd();
    }


    /**
     * 支持动态配置类的监听
     */
    private void createBannerConfigListener() {
        // Repeated lookups that find no config share one listener rather than stacking
        // registrations.
        if (mConfigListener != null) {
            return;
        }
        mConfigListener = new ConfigListener() {
            @Override
            public void onConfigChanged() {
                // Re-running the lookup on every config change lets a placement that had no config
                // start loading once one arrives.
                initBannerAd();
            }
        };
        AdapterConfig.getInstance().addConfigListener(mConfigListener);
    }

    /**
     * 初始化参数
     */
    private void initBannerAd() {
        try {
            //测试模式创建配置
            if (AdapterConfig.useFixedPlacement) {
                // The placement field is replaced too, so events and logs report the debug
                // placement.
                mConfig = AdapterConfig.getInstance().getConfig(getAdType() + "_" + FeatureKeys.DEBUG_PLACEMENT);
                mPlacement = FeatureKeys.DEBUG_PLACEMENT;
            } else {
                // The key joins the ad type and placement with an underscore; for placement "home"
                // it is the type followed by "_home".
                mConfig = AdapterConfig.getInstance().getConfig(getAdType() + "_" + mPlacement);
            }
            if (mConfig == null) {
                HashMap<String, String> params = new HashMap<>();
                params.put(FeatureKeys.KEY_AD_TYPE, getAdType() == AdType.BANNER ?
                        FeatureKeys.TYPE_BANNER : FeatureKeys.TYPE_OTHER);
                params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_NO_CONFIG).setParams(params).send();
                LogHelper.cpLogE("横幅广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
                // Returns without posting mRunnable, so nothing loads until a config change runs
                // this method again.
                createBannerConfigListener();
                if (DebugFlags.isEnabled()) {
                    DebugLogger.logError(mPlacement, null, FeatureKeys.MSG_NO_CONFIG,
                            null);
                }
                return;
            }

            // Kept across re-runs so a view already handed out by getBannerView stays the same
            // container.
            if (mParentView == null) {
                mParentView =
                        new RelativeLayout(mContext.get());
            }


            long time = LoadConfig.getInstance().getInitialDelay(getAdType());
            // Posting the shared mRunnable instance lets destroy cancel this pending load with
            // SdkUtils.cancel.
            SdkUtils.postDelayed(mRunnable, time);

        } catch (Throwable e) {
            if (DebugFlags.isEnabled()) {
                DebugLogger.logError(mPlacement, null, FeatureKeys.MSG_INIT_ERROR + e,
                        null);
            }
            LogHelper.cpLogE("横幅广告位" + mPlacement + "初始化发生错误，请稍后重试");
        }
    }

    /**
     * 设置广告监听
     */
    public void setUpBannerAdListener(UPBannerAdListener listener) {
        this.mUpBannerAdListener = listener;
    }

    /**
     * 获取banner的广告view
     */
    public View getBannerView() {
        if (mParentView == null) {
            mParentView =
                    new RelativeLayout(mContext.get());
        }
        // Off the UI thread the container is returned untouched, without the no-config hiding
        // below.
        if (!SdkUtils.isUIThread()) {
            Log.w(UPAdsSdk.TAG, "请在UI线程调用关于banner广告的方法");
            return mParentView;
        }
        try {
            if (mConfig == null) {
                // With no config nothing will fill the container, so it is hidden instead of
                // taking layout space.
                mParentView.setVisibility(View.GONE);
                return mParentView;
            }
        } catch (Throwable e) {

        }
        return mParentView;
    }

    /**
     * 监听网络变化，启动等待网络的方法
     */
    @Override
    public void onNetworkChanged(boolean isLast, boolean isNetworkAvailable) {
        // Only the last notification in a change sequence acts. A pending load resumes after 300
        // ms; otherwise a reload happens only when the network is reported as available. The listener
        // is then always unregistered, so the next offline check can add it again.
        if (isLast) {
            if (isWaitNetworkAvailable) {
                isWaitNetworkAvailable = false;
                SdkUtils.postDelayed(mRunnable, 300L);
            } else if (isNetworkAvailable) {
                SdkUtils.postDelayed(mRunnable, 300L);
            }
            isAddNetworkListener = false;
            AdapterConfig.getInstance().removeNetworkListener(this);
        }
    }

    /**
     * The single load entry used by the initial post and the network callback; any throwable from
     * loading is swallowed here.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                loadBannerList();
            } catch (Throwable e) {

            }

        }
    };


    /**
     * 加载广告
     */
    private void loadBannerList() {
        // When offline, this marks the load as pending so onNetworkChanged resumes it, and the
        // listener is added only once.
        if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
            isWaitNetworkAvailable = true;
            if (!isAddNetworkListener) {
                isAddNetworkListener = true;
                AdapterConfig.getInstance().addNetworkListener(BannerAd.this);
            }
            return;
        }
        String networkType = NetworkUtils.getNetworkType(UPAdsSdk.getContext());
        // This case adds the listener but leaves the pending flag unset, so onNetworkChanged
        // reloads only if the network is reported as available.
        if (mConfig.requiresNetwork() && networkType.equals(FeatureKeys.NETWORK_NONE)) {
            if (!isAddNetworkListener) {
                isAddNetworkListener = true;
                AdapterConfig.getInstance().addNetworkListener(BannerAd.this);
            }
            return;
        }

        //加载广告
        ArrayList<AdapterItem> adapters = mConfig.getAdapters();
        // A fresh adapter is made for every config item on each run, and the list position becomes
        // its priority and retry key.
        for (int index = 0; index < adapters.size(); index++) {
            AdapterItem info = adapters.get(index);
            final BannerAdapter adapter =
                    AdapterFactory.create(mContext.get(),
                            info.networkName);
            // A network name the factory cannot build is skipped; the positions of later items do
            // not shift.
            if (adapter == null) {
                LogHelper.e("BannerFactory return null with: " + info.networkName, null);
                continue;
            }
            adapter.setAdapterInfo(info);
            adapter.setAdType(getAdType());
            adapter.setClickListener(new BannerClickListener() {
                @Override
                public void onClick() {
                    try {
                        LogHelper.i("BannerAd: " + mPlacement + " onClicked " + adapter.getAdapterInfo().networkName);
                        // The app listener is called on the main thread, while the event report
                        // below runs on the caller's thread.
                        SdkUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mUpBannerAdListener != null) {
                                    mUpBannerAdListener.onClicked();
                                }
                            }
                        });
                        if (DebugFlags.isEnabled()) {
                            AdapterItem adapterInfo = adapter.getAdapterInfo();
                            DebugLogger.logClick(mPlacement, adapterInfo.unitId,
                                    FeatureKeys.MSG_CLICK + (mUpBannerAdListener != null),
                                    null);
                        }
                        //上报点击事件
                        HashMap<String, String> params = new HashMap<>();
                        // The unit id is URL-encoded into the click event only when present; the
                        // placement is always sent.
                        if (adapter != null && adapter.getAdapterInfo() != null &&
                                adapter.getAdapterInfo().unitId != null) {
                            params.put(FeatureKeys.KEY_AD_NAME,
                                    URLEncoder.encode(adapter.getAdapterInfo().unitId,
                                            EncodingKeys.CHARSET));


                        }
                        params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CLICK).setParams(params).send();
                    } catch (Throwable e) {

                    }

                }
            });
            loadBanner(index, adapter);
        }
    }

    /**
     * 加载广告
     */
    private void loadBanner(final int index, final BannerAdapter adapter) {

        // An adapter that reports itself as loading or loaded is left alone, so a retry does not
        // start a second request on it.
        if (adapter.isLoading() || adapter.isLoaded()) {
            return;
        }

        SdkUtils.post(new Runnable() {
            @Override
            public void run() {

                // The callback captures index and adapter, so each result is matched to its list
                // position.
                LoadCallback callback = new LoadCallback() {
                    @Override
                    public void onLoaded() {
                        try {


                        if (DebugFlags.isEnabled()) {
                            AdapterItem adapterInfo = adapter.getAdapterInfo();
                            DebugLogger.logLoaded(mPlacement, adapterInfo.unitId,
                                    FeatureKeys.MSG_LOADED, null);
                        }
                        LogHelper.i("BannerAd: " + mPlacement + ": onLoaded " + adapter.getAdapterInfo().networkName);
                        // A success clears this position's retry count before the view is added on
                        // the main thread.
                        mRetryMap.put(index, 0);
                        SdkUtils.runOnMainThread(new SafeRunnable(new Runnable() {

                            @Override
                            public void run() {
                                addAdView(index, adapter);
                            }
                        }));
                        } catch (Throwable e) {

                        }
                    }

                    @Override
                    public void onLoadFailed(String error) {
                        try {

                        if (DebugFlags.isEnabled()) {
                            AdapterItem adapterInfo = adapter.getAdapterInfo();
                            DebugLogger.logError(mPlacement, adapterInfo.unitId,
                                    FeatureKeys.MSG_LOAD_FAILED + error,
                                    null);
                        }
                        // Every reported failure goes through retryLoad, which decides by this
                        // position's count whether to try again.
                        retryLoad(index, adapter);
                        } catch (Throwable e) {

                        }
                    }
                };
                try {
                    adapter.load(callback);
                    if (DebugFlags.isEnabled()) {
                        AdapterItem adapterInfo = adapter.getAdapterInfo();
                        DebugLogger.logRequest(mPlacement, adapterInfo.unitId,
                                FeatureKeys.MSG_REQUEST, null);
                    }
                } catch (Throwable e) {
                    // A synchronous throw from load is handled like a reported failure: the
                    // adapter is released and the retry path runs.
                    adapter.release();
                    callback.onLoadFailed(e.getMessage());
                    if (DebugFlags.isEnabled()) {
                        AdapterItem adapterInfo = adapter.getAdapterInfo();
                        DebugLogger.logError(mPlacement, adapterInfo.unitId,
                                FeatureKeys.MSG_LOAD_EXCEPTION + e,
                                null);
                    }
                }
            }
        });
    }

    /**
     * 添加一个广告view
     */
    private void addAdView(int index, BannerAdapter adapter) {
        try {
            if (mParentView == null) {
                return;
            }
            //等级低不展示
            if (index >= mIndex) {
                // Lower positions rank higher. mIndex starts at 99, so the first load below 99 is
                // shown. With position 2 showing, a load at 0 replaces it and a load at 3 is
                // ignored.
                return;
            }
            // The old view is removed and its adapter destroyed before the new one is recorded, so
            // the container holds only one ad.
            mParentView.removeAllViews();
            if (mBannerAdapter != null) {
                mBannerAdapter.destroy();
            }

            mIndex = index;
            mBannerAdapter = adapter;
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mParentView.addView(adapter.getView(), params);
            //初始化后达到延迟时间才展示
            if (System.currentTimeMillis() - UPAdsSdk.getInitTimestamp() >=
                    mConfig.getTrigger().getDelayMillis()) {
                // Time is measured from SDK init, not from this load; if the trigger delay has
                // already passed, the banner shows at once.
                setBannerVisible(adapter);
            } else {
                Log.i(LogHelper.TAG,
                        "BannerAd: " + mPlacement + ": 没达到显示条件，延迟设置视图可见");
                // The container stays hidden and the full trigger delay is waited again. With a
                // 10000 ms delay and 4000 ms since init, it shows about 14000 ms after init.
                mParentView.setVisibility(View.GONE);
                SdkUtils.postDelayed(new SafeRunnable(new Runnable() {


                    @Override
                    public void run() {
                        setBannerVisible(adapter);
                    }
                }), mConfig.getTrigger().getDelayMillis());
            }
        } catch (Throwable e) {

        }

    }

    /**
     * 设置banner可见
     */
    private void setBannerVisible(BannerAdapter adapter) {
        LogHelper.i("BannerAd: " + mPlacement + ": 可以显示，设置视图可见");
        // The container is made visible before the app listener's onDisplayed call and the show
        // event, so both report an ad that is on screen.
        mParentView.setVisibility(View.VISIBLE);
        if (mUpBannerAdListener != null) {
            mUpBannerAdListener.onDisplayed();
        }

        if (DebugFlags.isEnabled()) {
            AdapterItem adapterInfo = adapter.getAdapterInfo();
            DebugLogger.logShown(mPlacement, adapterInfo.unitId, FeatureKeys.MSG_SHOWN,
                                 null);
        }
        try {
            HashMap<String, String> params = new HashMap<>();
            // Like the click report, the encoded unit id is added only when present.
            if (adapter != null && adapter.getAdapterInfo() != null &&
                    adapter.getAdapterInfo().unitId != null) {
                params.put(FeatureKeys.KEY_AD_NAME,
                        URLEncoder.encode(adapter.getAdapterInfo().unitId,
                                EncodingKeys.CHARSET));
            }
            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_SHOW).setParams(params).send();
        } catch (Throwable e) {

        }

    }


    /**
     * 开始重试加载操作
     */
    private void retryLoad(final int index, final BannerAdapter adapter) {
        //重试配置，以及重试次数
        int maxRetryCount = LoadConfig.getInstance().getMaxRetryCount();
        int retryCount = 0;
        if (mRetryMap.get(index) != null) {
            retryCount = mRetryMap.get(index);
        }
        // With a maximum of 3, failures at counts 0, 1 and 2 schedule retries, and the fourth
        // failure stops.
        if (retryCount >= maxRetryCount) {
            return;
        }
        // The delay is looked up by the count before it is incremented, so the first retry uses
        // the delay for count 0.
        long time = LoadConfig.getInstance().getRetryDelay(retryCount);
        mRetryMap.put(index, retryCount + 1);
        SdkUtils.runOnWorkThread(new Runnable() {


            @Override
            public void run() {
                loadBanner(index, adapter);
            }
        }, time);
    }

    /**
     * 销毁广告
     */
    public void destroy() {
        // Cancelling mRunnable stops an initial or network-triggered load that has not yet run;
        // loads already posted for adapters are not touched here.
        SdkUtils.cancel(mRunnable);
        AdapterConfig.getInstance().removeNetworkListener(this);
        AdapterConfig.getInstance().removeConfigListener(mConfigListener);
        // The current adapter is destroyed through SdkUtils.execute rather than inline, and its
        // field is cleared afterwards.
        SdkUtils.execute(new Runnable() {


            @Override
            public void run() {
                if (mBannerAdapter != null) {
                    mBannerAdapter.destroy();
                    mBannerAdapter = null;
                }
            }
        });

    }

    /**
     * 获取广告类型
     */
    public abstract AdType getAdType();

}
