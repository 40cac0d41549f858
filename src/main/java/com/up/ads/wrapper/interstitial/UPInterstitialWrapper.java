/*
 * Drives one interstitial placement from readiness checks through display to close. Each readiness
 * check looks up the PlacementConfig again, falling back to the default placement. It rebuilds the
 * LoadStrategy from that config and stores the returned adapter in mInterstitialAdapter, which
 * show, playAd and the shared AdEventListener read afterwards. load polls readiness on the main
 * looper and reports to a UPInterstitialLoadCallback. show waits a random delay, checks readiness
 * again, may route through a privacy prompt, then plays the adapter; closing destroys that adapter
 * and schedules a preload a minute later.
 */
package com.up.ads.wrapper.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.core.load.LoadConfig;
import com.up.ads.strategy.parallel.LoadStrategy;
import com.up.ads.core.strategy.LoadStrategyFactory;
import com.up.ads.core.rule.ShowLimiter;
import com.up.ads.core.trigger.Trigger;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.PrefStore;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.common.util.EventReporter;
import com.up.ads.debug.DebugFlags;
import com.up.ads.debug.DebugLogger;
import com.up.ads.task.safe.SafeRunnable;
import com.up.ads.adapter.AdEventListener;
import com.up.ads.adapter.InterstitialAdapter;
import com.up.ads.adapter.model.AdType;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;
import com.up.ads.track.ClickTracker;
import com.up.ads.monitor.AdStatusMonitor;
import com.up.ads.unity.PolyProxy;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.ads.wrapper.activity.UPInterstitialDialogActivity;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Wraps one interstitial placement. It resolves the placement's PlacementConfig, asks the load strategy
 * for a ready adapter, shows it after a random delay and forwards adapter events to the app
 * listener and the event reporter.
 */
public class UPInterstitialWrapper {
    /**
     * Held weakly, so the Activity can be collected while the wrapper lives; readiness checks
     * treat a cleared reference as not ready.
     */
    private WeakReference<Context> mContext;
    private String mPlacement;
    /**
     * Replaced on every initConfig or initConfigNoReport call, so it reflects the latest lookup,
     * including the default-placement fallback.
     */
    private PlacementConfig mConfig;
    /**
     * Overwritten by every isReadyNotBoot call, even with null, and set to null after a close;
     * playAd and the listener callbacks act on whatever was stored last.
     */
    private InterstitialAdapter mInterstitialAdapter;
    /**
     * Rebuilt by LoadStrategyFactory on each readiness check; it stays null if the constructor
     * found no config and no readiness check has run since.
     */
    private LoadStrategy<InterstitialAdapter> mRequest;

    /**
     * App-supplied listener; may be null, and every relay checks it inside the posted runnable.
     */
    private UPInterstitialAdListener mUPInterstitialAdListener;

    /**
     * Built once by getBaseAdListener and reused for every show, so it always reads the current
     * field values rather than values captured at show time.
     */
    private AdEventListener mBaseAdListener;

    /**
     * Non-null only while a load poll is pending; it is set back to null on success or final
     * failure, which lets the next load start a fresh poll.
     */
    private Handler mHandler;
    /**
     * The poll reads this field on every tick, so calling load again while a poll is pending only
     * swaps the callback that will receive the result.
     */
    protected UPInterstitialLoadCallback mAdsCallback;

    /**
     * Scheduled 3000 ms after each playAd; unless onAdOpened, onAdOpenFail or onAdClosed cancels
     * it first, it reports an open failure through the same shared listener.
     */
    private Runnable mOpenFailRunnable = new Runnable() {
        @Override
        public void run() {
            AdEventListener listener = getBaseAdListener();
            if (listener != null) {
                listener.onAdOpenFail("No ad activity showed in past 2 seconds");
            }
        }
    };

    /**
     * Request id of the adapter being shown, captured in show's delayed runnable; the closed and
     * click events and releaseAdapter use it, while the opened and open-fail events ask the
     * adapter directly.
     */
    private String mTempRequestId;

    /**
     * Preference key holding the time the remove-ads dialog was last launched after a close, used
     * to limit it to once per calendar day.
     */
    private static final String KEY_SHOW_AD_REMOVE_MSG_MILLIS = "show_ad_remove_msg";

    /**
     * Throws on a null activity. If no config exists for the placement or the default, it returns
     * early with mRequest null and no monitor set up; later readiness checks rebuild the strategy.
     * The strategy is bound to the activity only when a binding flag is on and the game is not a
     * Unity game.
     */
    public UPInterstitialWrapper(Activity activity, String placement) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        mContext = new WeakReference<Context>(activity);
        mPlacement = placement;
        if (!initConfigNoReport()) {
            return;
        }
        mRequest = LoadStrategyFactory.create(mConfig);
        if ((AdapterConfig.getInstance().bindActivityEnabled || AdapterConfig.getInstance().bindContextEnabled) && !PolyProxy.isUnityGame()) {
            if (mRequest != null) {
                mRequest.bindContext(activity);
            }
        }
        // On API 14 and above, the status monitor is started on the application with a callback
        // that ignores every status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AdStatusMonitor.init(activity.getApplication());
            AdStatusMonitor.setCallback(new AdStatusMonitor.Callback() {
                @Override
                public void onStatus(String method) {

                }
            });
        }
    }

    /**
     * A non-Activity context is replaced by UPAdsSdk.getContext(), and the strategy is bound only
     * when the context is an Activity. Unlike the Activity constructor, this one never sets up
     * AdStatusMonitor.
     */
    @Deprecated
    public UPInterstitialWrapper(Context context, final String placement) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (!(context instanceof Activity)) {
            context = UPAdsSdk.getContext();
        }

        mContext = new WeakReference<Context>(context);
        mPlacement = placement;

        if (!initConfigNoReport()) {
            return;
        }
        mRequest = LoadStrategyFactory.create(mConfig);
        if ((AdapterConfig.getInstance().bindActivityEnabled || AdapterConfig.getInstance().bindContextEnabled) && context instanceof Activity) {
            if (mRequest != null) {
                mRequest.bindContext(context);
            }
        }
    }

    /**
     * A null callback is logged and ignored, with no poll started. If an adapter is already ready
     * the callback succeeds at once; otherwise a main-looper poll is started unless one is already
     * running.
     */
    public void load(UPInterstitialLoadCallback callback) {
        mAdsCallback = callback;
        if (mAdsCallback == null) {
            LogHelper.cpLogE("UPInterstitialLoadCallback, 不要传入null");
            return;
        }

        // The immediate check passes forceLoad true so the strategy may start loading; the later
        // poll ticks pass false and only observe.
        if (isReadyNotBoot(true, true)) {
            if (mAdsCallback != null) {
                mAdsCallback.onLoadSuccessed(mPlacement);
            }
            return;
        }

        if (mHandler == null) {
            // Each tick checks readiness again. First tick at 5 s; each failing tick while
            // retryCount is below 12 increments it and reschedules 5 s later. The thirteenth
            // failing tick, about 65 s after load, has retryCount 12 and reports onLoadFailed.
            // retryCount belongs to this handler instance, so a new poll starts from zero.
            mHandler = new Handler(Looper.getMainLooper()) {
                int retryCount = 0;

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (isReadyNotBoot(true, false) && mAdsCallback != null) {
                        LogHelper.cpLogI("UPInterstitialLoadCallback, onLoadSuccessed");
                        mAdsCallback.onLoadSuccessed(mPlacement);
                        mHandler = null;
                    } else if (retryCount < 12) {
                        retryCount++;
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(0, 5000);
                        }
                    } else {
                        LogHelper.cpLogW("UPInterstitialLoadCallback, onLoadFailed");
                        if (mAdsCallback != null) {
                            mAdsCallback.onLoadFailed(mPlacement);
                        }
                        mHandler = null;
                    }

                }
            };
            mHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }


    /**
     * Returns false while AdapterConfig says ads are unavailable, before any config lookup or
     * logging. Otherwise it checks readiness as a non-show call with forced loading, which also
     * applies ShowLimiter.
     */
    public boolean isReady() {
        // 1. 首先休息时间先return
        if (!AdapterConfig.getInstance().isAdAvailable()) {
            return false;
        }

        return isReady(false, true);
    }

    /**
     * Looks up the config, which reports a missing-config event if none exists, and rebuilds the
     * strategy. Placements whose ad type is "boot" only trigger a preload and report ready without
     * consulting any adapter. Any exception in this part reports false.
     */
    public boolean isReady(boolean fromShow, boolean forceLoad) {
        try {
            if (!initConfig()) {
                logIsReadyResult(fromShow, false, "config init failed");
                return false;
            }
            mRequest = LoadStrategyFactory.create(mConfig);
            // 3.对于预加载广告，直接返回
            if (mConfig.getAdType().equals("boot")) {
                if (mRequest != null && mContext != null && mContext.get() != null) {
                    mRequest.preload(mContext.get());
                }
                logIsReadyResult(fromShow, true, "ad_type is boot");
                return true;
            }
        } catch (Throwable e) {
            LogHelper.cpLogI("插屏广告" + mPlacement + " isReady return false, exception happened");
            logIsReadyResult(fromShow, false, "exception happened");
            return false;
        }

        // 4.对于非预加载广告，判断是否时间够，以及满足触发条件
        return isReadyNotBoot(fromShow, forceLoad);
    }

    /**
     * Sends an isready-result event only for calls not made from show, and only when LoadConfig
     * enables it. Unit id and request id are added only for a true result with a current adapter;
     * the unit id is URL-encoded, and any failure while building or sending is dropped.
     */
    private void logIsReadyResult(boolean fromShow, boolean result, String msg) {
        // 在show内部报的isReady已经自动报show_ready上报了，所以这里就不用再报
        if (!fromShow && LoadConfig.getInstance().isReadyLogEnabled()) {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                map.put(FeatureKeys.KEY_RESULT, result ? "1" : "0");
                if (result) {
                    if (mInterstitialAdapter != null) {
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                            map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                        }
                        map.put(FeatureKeys.KEY_REQUEST_ID, mInterstitialAdapter.getRequestId());
                    }
                }
                map.put(EncodingKeys.KEY_REASON, msg);
                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_ISREADY_RESULT).setParams(map).send();
            } catch (Throwable e) {
            }
        }
    }


    /**
     * The config key is the interstitial ad type, an underscore and the placement name. When
     * useFixedPlacement is set, the debug placement is used instead of the caller's name. If no
     * entry matches, the default placement's entry is tried, and true means one of them was found.
     * No event is reported.
     */
    private boolean initConfigNoReport() {
        if (AdapterConfig.useFixedPlacement) {
            mConfig = AdapterConfig.getInstance().getConfig(AdType.INTERSTITIAL + "_" + FeatureKeys.DEBUG_PLACEMENT);
        } else {
            mConfig = AdapterConfig.getInstance().getConfig(AdType.INTERSTITIAL + "_" + mPlacement);
        }

        if (mConfig == null) {
            LogHelper.i("UPInterstitialWrapper not found AD placement: " + mPlacement + ", will check default config.");
            mConfig = AdapterConfig.getInstance().getConfig(AdType.INTERSTITIAL + "_" + FeatureKeys.DEFAULT_PLACEMENT);
        }

        return mConfig != null;
    }

    /**
     * Same lookup as initConfigNoReport, but a total miss is reported as a config-missing event,
     * logged as an error and, with debug flags on, written to the debug log with the current
     * mTempRequestId.
     */
    private boolean initConfig() {
        // 2.首先找到最匹配的广告配置
        if (AdapterConfig.useFixedPlacement) {
            mConfig = AdapterConfig.getInstance().getConfig(AdType.INTERSTITIAL + "_" + FeatureKeys.DEBUG_PLACEMENT);
        } else {
            mConfig = AdapterConfig.getInstance().getConfig(AdType.INTERSTITIAL + "_" + mPlacement);
        }

        if (mConfig == null) {
            LogHelper.i("UPInterstitialWrapper not found AD placement: " + mPlacement + ", will check default config.");
            mConfig = AdapterConfig.getInstance().getConfig(AdType.INTERSTITIAL + "_" + FeatureKeys.DEFAULT_PLACEMENT);
        }

        if (mConfig == null) {
            // 没有配置的直接报错吧
            HashMap<String, String> map = new HashMap<>();
            map.put(FeatureKeys.KEY_ERROR_TYPE, FeatureKeys.VALUE_CONFIG_NOT_FOUND);
            map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CONFIG_MISSING).setParams(map).send();
            LogHelper.cpLogE("UPInterstitialWrapper not found any AD placement:" + mPlacement + ", please check your ad-config. ");
            if (DebugFlags.isEnabled()) {
                DebugLogger.logResult(false, mPlacement, null, mPlacement + " is not exist, can't load any ad.", mTempRequestId);
            }
            return false;
        }

        return true;
    }

    /**
     * Performs the non-boot readiness steps in order: config, live context, trigger delay, then
     * adapter state. Every exit path logs its reason through logIsReadyResult, and any exception
     * becomes false.
     */
    private boolean isReadyNotBoot(boolean fromShow, boolean forceLoad) {
        try {
            if (!initConfig()) {
                logIsReadyResult(fromShow, false, "config init failed");
                return false;
            }

            if (mContext == null || mContext.get() == null) {
                logIsReadyResult(fromShow, false, "context is null");
                return false;
            }
            // 4.检查插屏延迟时间
            Trigger trigger = mConfig.getTrigger();
            if (trigger != null) {
                long delayMillis = trigger.getDelayMillis();
                // The trigger delay counts from SDK initialization, not from this wrapper. With
                // delayMillis 30000 and the SDK started 10000 ms ago, 10000 < 30000, so the
                // placement is not ready yet.
                if (System.currentTimeMillis() - UPAdsSdk.getInitTimestamp() < delayMillis) {
                    LogHelper.cpLogI("插屏广告" + mPlacement + " isReady return false, not time to show");
                    logIsReadyResult(fromShow, false, "trigger not time to show");
                    return false;
                }
            }

            // 5. 再检查是否有就绪的适配器存在
            String tag = null;
            if (trigger != null) {
                tag = trigger.getTarget();
            }
            // The strategy is rebuilt from the fresh config, and the trigger target, null when
            // there is no trigger, is passed as the tag. Whatever adapter comes back, even null,
            // replaces the stored one.
            mRequest = LoadStrategyFactory.create(mConfig);
            mInterstitialAdapter = mRequest.getAdapter(mContext.get(), tag, forceLoad);
            boolean ready;

            // Ready requires an adapter that is non-null, valid and ready; any one failing gives
            // false.
            if (mInterstitialAdapter == null || !mInterstitialAdapter.isValid() || !mInterstitialAdapter.isReady()) {
                ready = false;
            } else {
                ready = true;
            }
            // ShowLimiter is applied only to app-facing checks; calls from show and from the load
            // poll skip it.
            if (!fromShow) {
                ready = ready && ShowLimiter.canShow(mConfig);
            }

            LogHelper.cpLogI("插屏广告" + mPlacement + " isReady return " + ready);
            logIsReadyResult(fromShow, ready, "load result");
            return ready;
        } catch (Throwable e) {
            LogHelper.cpLogI("插屏广告" + mPlacement + " isReady return false, exception happened");
            logIsReadyResult(fromShow, false, "exception happened");
            return false;
        }

    }

    /**
     * Sends a debug show entry with the current adapter's unit id and request id, both null when
     * there is no adapter or adapter info; the two methods below follow the same pattern for click
     * and close.
     */
    public void reportILDidShow(final String msg) {
        String id = null;
        String requestId = null;
        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
            id = mInterstitialAdapter.getAdapterInfo().unitId;
            requestId = mInterstitialAdapter.getRequestId();
        }
        DebugLogger.logShow(mPlacement, id, msg, requestId);
    }

    public void reportILDidClick(final String msg) {
        String id = null;
        String requestId = null;
        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
            id = mInterstitialAdapter.getAdapterInfo().unitId;
            requestId = mInterstitialAdapter.getRequestId();
        }
        DebugLogger.logClick(mPlacement, id, msg, requestId);
    }

    public void reportILDidClose(final String msg) {
        String id = null;
        String requestId = null;
        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
            id = mInterstitialAdapter.getAdapterInfo().unitId;
            requestId = mInterstitialAdapter.getRequestId();
        }
        DebugLogger.logClose(mPlacement, id, msg, requestId);
    }

    /**
     * Replaces any earlier listener; events already posted read the field when they run, so they
     * reach the new listener.
     */
    public void setUpInterstitialAdListener(UPInterstitialAdListener listener) {
        mUPInterstitialAdListener = listener;
    }

    /**
     * Returns without showing if no config can be found for the placement or the default.
     */
    public void show() {
        if (!initConfig()) {
            return;
        }
        // 2.检查一下config里面是不是配置了各种禁用的条件，比如休息时间等，如果都前置检查通过的话，再去找适配器之类的
        if (AdapterConfig.getInstance().getShowDelayGate() <= 0) {
            showAfterCheck();
        } else {
            // 2.首先检查是否在禁止显示时间窗口
            if (!AdapterConfig.getInstance().isAdAvailable()) {
                return;
            }
            showAfterCheck();
        }

    }

    private void showAfterCheck() {
        // A boot placement triggers a preload with the strategy left by the last readiness check,
        // and then still goes through the delayed show below.
        if (mConfig.getAdType().equals("boot") && mRequest != null) {
            if (mContext != null && mContext.get() != null) {
                mRequest.preload(mContext.get());
            }
        }

        // 3.最后在一定窗口内做一个延时的展示
        long min = mConfig.getMinDelay();
        long max = mConfig.getMaxDelay();
        double rdmScale = Math.random(); // 0-1之间
        // The delay is drawn uniformly between the configured bounds, for example min 1000, max
        // 3000 and a random value of 0.25 give 1000 + 500 = 1500 ms.
        long delay = min + (long) (rdmScale * (max - min));

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Readiness is checked again when the delay ends, as a show call without
                    // forced loading, so the adapter shown is the one current at that moment. Any
                    // exception inside the runnable is dropped.
                    if (isReadyNotBoot(true, false) && mInterstitialAdapter != null) {
                        if (mInterstitialAdapter != null) {
                            mTempRequestId = mInterstitialAdapter.getRequestId();
                            LogHelper.i("UPInterstitialWrapper " + "插屏广告" + mPlacement + "展示, 联盟：" + mInterstitialAdapter.getAdapterInfo().networkName);
                            // The adapter info takes this wrapper's placement name, which the
                            // click tracker later reads back.
                            mInterstitialAdapter.getAdapterInfo().placement = mPlacement;

                            try {
                                HashMap<String, String> map = new HashMap<>();
                                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                                    map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                                }
                                map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                                map.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                // Reports the ready event with the ids of every adapter the
                                // strategy has loaded, plus a separate adapter event with the
                                // chosen adapter's index; each report drops its own failures.
                                String affNames = getReadyAffNames();
                                map.put(FeatureKeys.KEY_READY_NETWORKS, affNames);
                                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_SHOW_READY).setParams(map).send();
                            } catch (Throwable e) {
                            }

                            try {
                                HashMap<String, String> map = new HashMap<>();
                                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                                    map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                                }
                                map.put(FeatureKeys.KEY_ADAPTER_INDEX, "" + mInterstitialAdapter.getIndex());
                                map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                                map.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_SHOW_ADAPTER).setParams(map).send();
                            } catch (Throwable e) {
                            }

                            // 检查隐私数据使用情况弹窗
                            final Context appContext = UPAdsSdk.getContext();
                            // When privacy consent is still needed, the callback is registered
                            // before the notice activity starts, so either answer plays the ad and
                            // then stores the chosen status. The application context needs
                            // FLAG_ACTIVITY_NEW_TASK to start an activity.
                            if (AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(appContext)) {
                                UPAccessPrivacyInfoNotifyActivity.register(new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                                    @Override
                                    public void onAccessPrivacyInfoAccepted() {
                                        playAd();
                                        UPAdsSdk.updateAccessPrivacyInfoStatus(appContext,
                                                AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                                    }

                                    @Override
                                    public void onAccessPrivacyInfoDefined() {
                                        playAd();
                                        UPAdsSdk.updateAccessPrivacyInfoStatus(appContext,
                                                AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                                    }
                                });
                                Intent intent = new Intent(appContext, UPAccessPrivacyInfoNotifyActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                            } else {
                                playAd();
                            }


                        }
                    } else {
                        LogHelper.cpLogW("插屏广告" + mPlacement + "没有达到显示条件");
                    }
                } catch (Throwable e) {

                }
            }
        };

        SdkUtils.postDelayed(r, delay);
    }

    /**
     * The adapter's state is reset and the shared listener attached before show, so every event
     * reaches this wrapper. The open-fail timer then starts, to be cancelled by the first opened,
     * open-fail or close event.
     */
    private void playAd() {
        if (mInterstitialAdapter != null) {
            mInterstitialAdapter.resetState();
            mInterstitialAdapter.setAdListener(getBaseAdListener());
            mInterstitialAdapter.show();
            SdkUtils.postDelayed(mOpenFailRunnable, 3000);
            if (DebugFlags.isEnabled()) {
                String id = null;
                String requestId = null;
                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
                    id = mInterstitialAdapter.getAdapterInfo().unitId;
                    requestId = mInterstitialAdapter.getRequestId();
                }
                DebugLogger.logPlay(mPlacement, id, FeatureKeys.SHOW_TYPE, requestId);
            }
        }

        // The play is recorded with ShowLimiter and the adapter is released to the strategy under
        // mTempRequestId, even when there was no adapter to show.
        ShowLimiter.recordPlay(mConfig);
        if (mRequest != null) {
            mRequest.releaseAdapter(mInterstitialAdapter, mTempRequestId);
        }
    }

    /**
     * Joins the strategy's loaded adapter ids with "|||" separators. For ids a and b the buffer
     * holds "|||a|||b" and substring(3) gives "a|||b"; an empty set gives "". The order follows
     * HashSet iteration.
     */
    private String getReadyAffNames() {
        HashSet<String> affs = mRequest.getLoadedAdapterIds();
        Iterator it = affs.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            sb.append("|||");
            sb.append(it.next());
        }

        if (sb.length() < 3) {
            return "";
        }

        return sb.substring(3);
    }

    /**
     * Destroys only the adapter stored by the last readiness check; the strategy, the load poll
     * and the open-fail timer are not touched.
     */
    public void destroy() {
        if (mInterstitialAdapter != null) {
            mInterstitialAdapter.destroy();
        }
    }

    /**
     * Creates the listener on first use and returns the same instance afterwards.
     */
    private AdEventListener getBaseAdListener() {
        if (mBaseAdListener == null) {
            mBaseAdListener = new AdEventListener() {
                @Override
                public void onAdOpened() {
                    LogHelper.i("UPInterstitialWrapper onAdOpened: " + mPlacement);
                    // Cancelling the open-fail timer first keeps a late timeout from reporting a
                    // failure for an ad that did open.
                    SdkUtils.cancel(mOpenFailRunnable);

                    // App callbacks are posted and wrapped in SafeRunnable, apart from the event
                    // reporting done here.
                    SdkUtils.post(new SafeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mUPInterstitialAdListener != null) {
                                mUPInterstitialAdListener.onDisplayed();
                            }
                        }
                    }));

                    if (DebugFlags.isEnabled()) {
                        String id = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
                            id = mInterstitialAdapter.getAdapterInfo().unitId;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        DebugLogger.logAdOpenEvent(mPlacement, id, FeatureKeys.MSG_OPENED_PREFIX + (mUPInterstitialAdListener != null), requestId);
                    }
                    try {
                        HashMap<String, String> map = new HashMap<>();
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                            map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                        }
                        map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                        // This uses the adapter's own request id, unlike the closed and click
                        // events, which use mTempRequestId.
                        map.put(FeatureKeys.KEY_REQUEST_ID, mInterstitialAdapter.getRequestId());
                        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_OPENED).setParams(map).send();
                    } catch (Throwable e) {
                        LogHelper.e(e.getMessage());
                    }
                }

                @Override
                public void onAdEvent() {
                }

                // Reached both from an adapter and from mOpenFailRunnable. It only logs and
                // reports an open-fail event with the reason; the app listener is not notified.
                @Override
                public void onAdOpenFail(String reason) {
                    LogHelper.i("UPInterstitialWrapper onAdOpenFail: " + mPlacement);
                    SdkUtils.cancel(mOpenFailRunnable);
                    if (DebugFlags.isEnabled()) {
                        String id = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
                            id = mInterstitialAdapter.getAdapterInfo().unitId;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        DebugLogger.logAdOpenEvent(mPlacement, id, FeatureKeys.MSG_OPEN_FAIL_PREFIX + (mUPInterstitialAdListener != null), requestId);
                    }

                    try {
                        HashMap<String, String> map = new HashMap<>();
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                            map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                        }
                        map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                        map.put(FeatureKeys.KEY_REQUEST_ID, mInterstitialAdapter.getRequestId());
                        map.put(FeatureKeys.KEY_FAIL_REASON, reason);
                        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_OPEN_FAIL).setParams(map).send();
                    } catch (Throwable e) {
                        LogHelper.e(e.getMessage());
                    }
                }

                @Override
                public void onAdClosed() {
                    LogHelper.i("UPInterstitialWrapper onAdClosed: " + mPlacement);
                    SdkUtils.cancel(mOpenFailRunnable);
                    try {
                        final Context appContext = UPAdsSdk.getContext().getApplicationContext();
                        SdkUtils.post(new SafeRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (mUPInterstitialAdListener != null) {
                                    mUPInterstitialAdListener.onClosed();
                                }
                            }
                        }));

                        if (DebugFlags.isEnabled()) {
                            String id = null;
                            String requestId = null;
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
                                id = mInterstitialAdapter.getAdapterInfo().unitId;
                                requestId = mInterstitialAdapter.getRequestId();
                            }

                            DebugLogger.logAdClosed(mPlacement, id, "InterstitialAd onClosed() is called: " + (mUPInterstitialAdListener != null), requestId);
                        }

                        if (mContext != null) {
                            if (mConfig != null && mConfig.isRemindAfterClose()) {
                                // The dialog appears at most once per calendar day. If the stored
                                // time is not today, the current time is stored first and then the
                                // dialog activity starts from the application context.
                                if (!DateUtils.isToday(PrefStore.getLong(appContext, KEY_SHOW_AD_REMOVE_MSG_MILLIS))) {
                                    PrefStore.putLong(appContext, KEY_SHOW_AD_REMOVE_MSG_MILLIS, System.currentTimeMillis());
                                    Intent popupAdRemoveIntent = new Intent(appContext, UPInterstitialDialogActivity.class);
                                    popupAdRemoveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appContext.startActivity(popupAdRemoveIntent);

                                }
                            }
                        }

                        try {
                            HashMap<String, String> map = new HashMap<>();
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                                map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                            }
                            map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                            map.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CLOSED).setParams(map).send();
                        } catch (Throwable e) {
                        }

                        // The adapter is destroyed and the field cleared, so later events and
                        // readiness checks do not reuse it; a destroy failure is dropped and skips
                        // the clearing.
                        if (mInterstitialAdapter != null) {
                            try {
                                mInterstitialAdapter.destroy();
                                mInterstitialAdapter = null;
                            } catch (Throwable e) {
                            }

                        }

                        // After 60 seconds the strategy preloads again. The context is read when
                        // the runnable runs, not when it is scheduled.
                        if (mRequest != null && mContext != null && mContext.get() != null) {
                            SdkUtils.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mRequest.preload(mContext.get());
                                }
                            }, 60 * 1000);
                        }
                    } catch (Throwable e) {
                    }
                }

                @Override
                public void onAdClicked() {
                    LogHelper.i("UPInterstitialWrapper onAdClicked: " + mPlacement);
                    // Notifies the app first, then reports the click to ClickTracker if click
                    // reporting is enabled, using the placement written onto the adapter info at
                    // show time.
                    SdkUtils.post(new SafeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mUPInterstitialAdListener != null) {
                                mUPInterstitialAdListener.onClicked();
                            }
                        }
                    }));
                    if (AdapterConfig.getInstance().clickReportEnabled && mInterstitialAdapter != null) {
                        ClickTracker.getInstance().reportClick(mInterstitialAdapter.getAdapterInfo().getPlacement(), mTempRequestId, mInterstitialAdapter.getAdapterInfo().unitId);
                    }
                    if (DebugFlags.isEnabled()) {
                        String id = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null) {
                            id = mInterstitialAdapter.getAdapterInfo().unitId;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        DebugLogger.logAdClicked(mPlacement, id, FeatureKeys.MSG_CLICKED_PREFIX + (mUPInterstitialAdListener != null), requestId);
                    }
                    try {
                        HashMap<String, String> map = new HashMap<>();
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdapterInfo() != null && mInterstitialAdapter.getAdapterInfo().unitId != null) {
                            map.put(FeatureKeys.KEY_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getAdapterInfo().unitId, EncodingKeys.CHARSET));
                        }
                        map.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                        map.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CLICK).setParams(map).send();
                    } catch (Throwable e) {
                    }
                }
            };
        }
        return mBaseAdListener;
    }

}
