/*
 * Wraps the rewarded-video flow for one default or debug placement: it checks readiness, loads,
 * shows the ad and decides whether the user earns the reward. load() polls isReady on the main
 * looper until an ad is available. show() checks config and readiness, may ask for privacy consent
 * first, then runs playAd(). playAd() attaches a single lazily built RewardAdListener that turns
 * adapter events into app callbacks and reports. The wrapper holds state across these steps: the
 * adapter picked by the last isReady call, a snapshot of the ad being played, and flags that block
 * repeated show taps.
 */
package com.up.ads.wrapper.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.strategy.parallel.LoadStrategy;
import com.up.ads.core.strategy.LoadStrategyFactory;
import com.up.ads.core.rule.ShowLimiter;
import com.up.ads.core.trigger.Trigger;
import com.up.ads.core.load.LoadConfig;
import com.up.ads.adapter.RewardVideoAdapter;
import com.up.ads.adapter.RewardAdListener;
import com.up.ads.adapter.model.AdType;
import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.adapter.model.AffInfo;
import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.EventReporter;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.task.safe.SafeRunnable;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.debug.DebugFlags;
import com.up.ads.debug.DebugLogger;
import com.up.ads.monitor.AdStatusMonitor;
import com.up.ads.track.ClickTracker;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Not thread-confined by design: show() and the listener work through SdkUtils posts, while
 * isReady() may be called from the app's thread, and both read and write the same fields.
 */
public class RewardVideoWrapper {
    //广告数据返回回调
    protected UPRewardVideoLoadCallback mAdsCallback;
    //广告播放回调
    private UPRewardVideoAdListener mAdListener;
    //广告基础播放回调
    private RewardAdListener mBaseAdListener;
    //当前的激励视频Adapter
    private RewardVideoAdapter mRewardVideoAdapter;
    //当次展示的AffInfo
    protected AffInfo mTempAffInfo;
    //当次展示的RequestId
    private String mTempRequestId;
    //当次播放的Adapter
    private RewardVideoAdapter mTempAdapter;

    //请求畅联调用类
    private LoadStrategy<RewardVideoAdapter> mRequest;

    //广告位ID
    private String mPlacement;
    /**
     * Placement string the app passed to show(). It is recorded in events and used as the key for
     * the ABT config lookup.
     */
    private String mCpPlacement;

    /**
     * Wall-clock time when playAd() started the ad, or 0 when no play is being timed. onAdClosed
     * turns it into the watch duration and then sets it back to 0.
     */
    private long videoStartTime = 0;
    /**
     * Non-null only while load() is polling. It is set to null when a success or final failure is
     * reported.
     */
    private Handler mHandler;
    private PlacementConfig mConfig;
    /**
     * Set when show() accepts a tap. It is cleared by the no-show-ad path, by playAd(), and by
     * onAdOpened/onAdOpenFailed. While it is set, more taps within 15 s are ignored.
     */
    private boolean mWaitingShown;
    /**
     * Lets only the first open or open-failed event after each playAd() send its report.
     */
    private boolean mLogShowOk;
    private long mLastShowClickTime;
    /**
     * Reports an open failure if nothing cancels it in time. playAd() posts it 3000 ms after
     * show(), and onAdOpened, onAdOpenFailed and onAdClosed cancel it.
     */
    private Runnable mOpenFailRunnable = new Runnable() {
        @Override
        public void run() {
            RewardAdListener listener = getBaseAdListener();
            if (listener != null) {
                listener.onAdOpenFailed("No ad activity showed in past 2 seconds");
            }
        }
    };

    /**
     * 内部使用的构造方法
     * @param activity Activity
     */
    protected RewardVideoWrapper(Activity activity) {
        // A null activity is the only constructor failure. Anything thrown later is swallowed, so
        // the wrapper can exist with no config and no request.
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }

        try {
            // Always uses the default placement here. initConfig() re-reads the config, and may
            // switch to the debug placement, on each isReady or show call.
            mConfig = AdapterConfig.getInstance().getConfig(AdType.REWARDVIDEO + "_" + FeatureKeys.DEFAULT_PLACEMENT);
            if (mConfig != null) {
                mRequest = LoadStrategyFactory.create(mConfig);
            }

            // The application is only registered with AdStatusMonitor from API 14 on. The callback
            // it installs does nothing with the status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                AdStatusMonitor.init(activity.getApplication());
                AdStatusMonitor.setCallback(new AdStatusMonitor.Callback(){
                    @Override
                    public void onStatus(String result) {
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    /**
     * These report methods log a plugin or reward event to the debug logger. They tag it with the
     * app placement, the aff JSON of the current candidate adapter, and the request id captured at
     * show time.
     */
    public void reportPluginShow(String name){
    	DebugLogger.logPluginShow(mCpPlacement,getAffInfoJson(),name,mTempRequestId);
    }
    
    public void reportPluginShowDid(String name){
    	DebugLogger.logPluginShowDid(mCpPlacement,getAffInfoJson(),name,mTempRequestId);
    }
    
    public void reportRDRewardGiven(String msg){
    	DebugLogger.logRewardGiven(mCpPlacement,getAffInfoJson(),msg,mTempRequestId);
    }
    public void reportRDRewardCancel(String msg){
    	DebugLogger.logRewardCancel(mCpPlacement,getAffInfoJson(),msg,mTempRequestId);
    }
    public void reportRDRewardClick(String msg){
    	DebugLogger.logRewardClick(mCpPlacement,getAffInfoJson(),msg,mTempRequestId);
    }
    public void reportRDRewardClose(String msg){
    	DebugLogger.logRewardClose(mCpPlacement,getAffInfoJson(),msg,mTempRequestId);
    }

    /**
     * Reads mRewardVideoAdapter, which is the adapter picked by the most recent isReady call and
     * not necessarily the one being played. Returns "" when there is no adapter or no aff info.
     */
    private String getAffInfoJson() {
        if (mRewardVideoAdapter != null && mRewardVideoAdapter.getAffInfo() != null) {
            return mRewardVideoAdapter.getAffInfo().affInfoJson;
        } else {
            return "";
        }
    }

    /**
     * @description 预加载
     */
    protected void preloadAd() {
        // Preloads only if one of the two preload flags is on, a context exists, and mRequest was
        // built by the constructor or by isReady.
        if (AdapterConfig.getInstance().preloadOnInit || AdapterConfig.getInstance().preloadOnShow) {
            Context context = UPAdsSdk.getContext();
            if (context == null) return;
            if (mRequest != null) {
                mRequest.preload(context);
            }
        }
    }

    /**
     * 加载广告
     * @param callback 加载结果回调
     */
    public void load(UPRewardVideoLoadCallback callback) {
        //结果回调
        mAdsCallback = callback;
        // A null callback is stored before this check, so it clears any earlier callback. Because
        // of that, a poll already running can no longer report success or failure.
        if (mAdsCallback == null) {
            LogHelper.cpLogE("UPRewardVideoLoadCallback, 不要传入null");
            return;
        }
        // onlyCheck=true skips ShowLimiter and the ready-check report. An ad that is cached but
        // limited still counts as loaded here.
        if (isReady(true, true)) {
            if (mAdsCallback != null) {
                mAdsCallback.onLoadSuccessed();
            }
            return;
        }

        // Only one poller runs at a time. If load() is called again while polling, no new handler
        // is created; the newer callback replaces mAdsCallback, and the running poll reports to
        // it.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                // Polls every 5 s. The first check runs at 5 s, and each failed check reschedules
                // until retryCount reaches 12. That makes 13 checks, with onLoadFailed reported
                // about 65 s after load() if none succeeds.
                int retryCount = 0;
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Calls isReady with isReadyCall=false, unlike the first check in load(). Each
                    // call rebuilds mRequest and replaces mRewardVideoAdapter.
                    if (isReady(true, false) && mAdsCallback != null) {
                        LogHelper.cpLogI("UPRewardVideoLoadCallback, onLoadSuccessed");
                        mAdsCallback.onLoadSuccessed();
                        mHandler = null;
                    } else {
                        if (retryCount < 12) {
                            ++retryCount;
                            // The null check stops rescheduling once another path has dropped the
                            // handler.
                            if (mHandler != null) {
                                mHandler.sendEmptyMessageDelayed(0, 5000);
                            }
                        } else {
                            if (mAdsCallback != null) {
                                LogHelper.cpLogW("UPRewardVideoLoadCallback, onLoadFailed");
                                mAdsCallback.onLoadFailed();
                            }
                            mHandler = null;
                        }
                    }
                }
            };
            mHandler.sendEmptyMessageDelayed(0, 5000);
        }

    }

    //给private属性赋值
    private boolean initConfig() {
        // The fixed-placement switch chooses between the debug and default placement keys.
        // mPlacement is set to match, so the reports that follow name the placement that was
        // looked up.
        if (AdapterConfig.useFixedPlacement) {
            mConfig = AdapterConfig.getInstance().getConfig(AdType.REWARDVIDEO + "_" + FeatureKeys.DEBUG_PLACEMENT);
            mPlacement = FeatureKeys.DEBUG_PLACEMENT;
        } else {
            mConfig = AdapterConfig.getInstance().getConfig(AdType.REWARDVIDEO + "_" + FeatureKeys.DEFAULT_PLACEMENT);
            mPlacement = FeatureKeys.DEFAULT_PLACEMENT;
        }

        // A missing config sends a config-missing event and logs an error on every call. isReady
        // and show both stop when this returns false.
        if (mConfig == null) {
            HashMap<String, String> params = new HashMap<>();
            params.put(FeatureKeys.KEY_REASON, FeatureKeys.REASON_CONFIG_MISSING);
            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CONFIG_MISSING).setParams(params).send();

            LogHelper.cpLogE("视频广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
            if (DebugFlags.isEnabled()) {
                DebugLogger.logLoadFailure(true, mPlacement, null, mPlacement + " is not exist, can't load any ad.", mTempRequestId);
            }
            return false;
        }
        return true;
    }

    /**
     * 广告源是否拥有可以播放的视频
     * @return true, 有广告可以展示; false, 没有广告可以展示。
     */
    public boolean isReady() {
        // The public check uses onlyCheck=false, so ShowLimiter is applied and the result is
        // reported. It also uses isReadyCall=true when picking the adapter.
        return isReady(false, true);
    }

    //触发预加载或者刷新畅联
    public boolean isReady(boolean onlyCheck, boolean isReadyCall) {
        try {
            Context context = UPAdsSdk.getContext();

            if (!initConfig()) {
                logIsReadyResult(onlyCheck, false, "config init failed");
                return false;
            }

            // When config says not to show ads, the check reports ready without touching any
            // adapter. show() then grants the reward directly.
            if (!mConfig.isShowAd()) {
                LogHelper.cpLogI("视频广告 isReady return true");
                logIsReadyResult(onlyCheck, true, "config show_ad is false");
                return true;
            }

            // A new load strategy is built from the config on every readiness check, which
            // replaces the one the constructor made.
            mRequest = LoadStrategyFactory.create(mConfig);

            //如果初始化到现在的时间小于loadConfig中的配置时长，刷新畅联
            if (System.currentTimeMillis() - UPAdsSdk.getInitTimestamp() < LoadConfig.getInstance().getReadyTimeout(AdType.REWARDVIDEO)) {
                mRequest.load(context);
            }

            Trigger trigger = mConfig.getTrigger();
            // A trigger delay holds the ad back for a while after SDK init. Example: with a delay
            // of 60,000 ms, every check during the first minute returns false before any adapter
            // is picked.
            if (trigger != null && System.currentTimeMillis() - UPAdsSdk.getInitTimestamp() < trigger.getDelayMillis()) {
                LogHelper.cpLogI("视频广告 isReady return false, not time to show");
                logIsReadyResult(onlyCheck, false, "trigger not time to show");
                return false;
            }
            String trigPlacement = trigger != null ? trigger.getTarget() : null;
            // The adapter is stored in a field because show(), playAd() and the report helpers
            // read it afterwards. A null trigger passes a null target.
            mRewardVideoAdapter = mRequest.getAdapter(context, trigPlacement, isReadyCall);

            //判断广告是否加载完成
            boolean adCanShow = false;
            if (mRewardVideoAdapter != null
                    && mRewardVideoAdapter.isValid()
                    && mRewardVideoAdapter.isReady()) {
                adCanShow = true;
            }
            // Frequency limits only apply when onlyCheck is false. load() and show() both pass
            // true, so only the public isReady() enforces ShowLimiter.
            if (!onlyCheck) {
                //检查限定条件
                adCanShow = adCanShow && ShowLimiter.canShow(mConfig);
            }
            LogHelper.cpLogI("视频广告 isReady return " + adCanShow);
            logIsReadyResult(onlyCheck, adCanShow, "load result");
            return adCanShow;
        } catch (Throwable e) {

        }
        // Reached only when something above threw. The exception is dropped and the check reports
        // not ready.
        LogHelper.cpLogI("视频广告 isReady return false, exception happened");
        logIsReadyResult(onlyCheck, false, "exception happened");
        return false;
    }

    private void logIsReadyResult(boolean onlyCheck, boolean canShow, String loadResult) {
        // Reports only for full checks (onlyCheck=false) and only when ready-check logging is
        // enabled in LoadConfig.
        if (!onlyCheck && LoadConfig.getInstance().isReadyLogEnabled()) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put(FeatureKeys.KEY_IS_READY, canShow ? "1" : "0");
                // The aff JSON (URL-encoded) and the request id are added only on a positive
                // result. A negative result carries just the flag and the reason text.
                if (canShow && mRewardVideoAdapter != null) {
                    if (mRewardVideoAdapter != null && mRewardVideoAdapter.getAffInfo() != null && mRewardVideoAdapter.getAffInfo().affInfoJson != null) {
                        params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mRewardVideoAdapter.getAffInfo().affInfoJson, EncodingKeys.CHARSET));
                    }
                    params.put(FeatureKeys.KEY_REQUEST_ID, mRewardVideoAdapter.getRequestId());
                }
                params.put(EncodingKeys.KEY_LOAD_RESULT, loadResult);
                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_READY_CHECK).setParams(params).send();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * 设置广告播放回调
     * @param listener 广告播放回调
     */
    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        // The listener is read when callbacks fire, not captured. Replacing it during playback
        // redirects the remaining callbacks.
        mAdListener = listener;
    }

    /**
     * 播放视频广告
     * @param placement 广告位
     */
    public void show(final String placement) {
        //初始化私有变量
        if (!initConfig()) return;

        // The empty-placement check and the 15 s tap guard both come after initConfig, so a
        // missing config stops show() before either check runs.
        if (TextUtils.isEmpty(placement)) {
            LogHelper.cpLogW("请传入有效的广告位信息，用来以后统计用户行为");
            return;
        }

        // Example: tap at t=0 sets the flag. A tap at t=5 s is ignored if the flag is still set,
        // and a tap at t=16 s goes through. On the not-ready branch below the flag is never
        // cleared, so only the 15 s limit ends the block.
        if (mWaitingShown && System.currentTimeMillis() - mLastShowClickTime < 15 * 1000) {
            LogHelper.cpLogW("UPRewardVideoWrapper 连续点击播放，忽略此次点击");
            return;
        }
        mWaitingShown = true;
        mLastShowClickTime = System.currentTimeMillis();

        // The work runs through SdkUtils.post. Any exception inside is swallowed, and
        // mWaitingShown then stays set.
        SdkUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If config disables ads, the user is rewarded and the ad closed without
                    // playing anything. onVideoAdReward then onVideoAdClosed fire in sequence, and
                    // a no-config-show event is sent.
                    mCpPlacement = placement;
                    //查询配置，是否播放
                    if (!mConfig.isShowAd()) {
                        LogHelper.cpLogI("根据配置，不播放视频直接向用户发奖励");
                        HashMap<String, String> params = new HashMap<>();
                        params.put(FeatureKeys.KEY_AFF_INFO, "");
                        params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                        params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                        params.put(FeatureKeys.KEY_REQUEST_ID, mRewardVideoAdapter != null ? mRewardVideoAdapter.getRequestId() : null);
                        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_NO_CONFIG_SHOW).setParams(params).send();

                        if (mAdListener != null) {
                            mAdListener.onVideoAdReward();
                            mAdListener.onVideoAdClosed();
                        }
                        if (DebugFlags.isEnabled()) {
                            DebugLogger.logReward(placement, getAffInfoJson(), FeatureKeys.MSG_NO_CONFIG_REWARD, mRewardVideoAdapter != null ? mRewardVideoAdapter.getRequestId() : null);
                        }
                        mWaitingShown = false;
                        return;
                    }

                    // This readiness check is with onlyCheck=true, so ShowLimiter is not applied
                    // here. It also refreshes mRewardVideoAdapter right before that adapter is
                    // played.
                    if (isReady(true, false) && mRewardVideoAdapter != null) {
                        // The request id and aff info are copied at this point so later callbacks
                        // report the ad actually shown. Any isReady call after this replaces
                        // mRewardVideoAdapter.
                        mTempRequestId = mRewardVideoAdapter.getRequestId();
                        mTempAffInfo = mRewardVideoAdapter.getAffInfo();
                        // The app placement is written onto the shared AffInfo object, so any
                        // other holder of that object sees it too.
                        if (mTempAffInfo != null) {
                            mTempAffInfo.cpPlacement = mCpPlacement;
                        }

                        try {
                            if(mTempAffInfo != null) {
                                LogHelper.cpLogI("视频广告展示,联盟："+mTempAffInfo.network);
                                HashMap<String, String> params = new HashMap<>();
                                if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                    params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                                }
                                params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                                params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                // Lists the adapters loaded at show time, joined by
                                // getReadyAffNames.
                                String readyAffNames = getReadyAffNames();
                                params.put(FeatureKeys.KEY_READY_AFF_NAMES, readyAffNames);
                                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_READY_AFF).setParams(params).send();
                            }
                        } catch (Throwable e) {

                        }

                        try {
                            if (mTempAffInfo != null) {
                                HashMap<String, String> params = new HashMap<>();
                                if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                    params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                                }
                                // Runs only when aff info exists and sends the priority of the
                                // adapter picked for this show.
                                params.put(FeatureKeys.KEY_PRIORITY, "" + mRewardVideoAdapter.getPriority());
                                params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                EventReporter.getInstance().setEvent(FeatureKeys.EVENT_PRIORITY).setParams(params).send();
                            }
                        } catch (Throwable e) {

                        }

                        //检查是否弹开启授权窗口
                        final Context context = UPAdsSdk.getContext();
                        // When the privacy status still needs asking, playback waits for the
                        // consent activity. Both answers start the ad and then store the chosen
                        // status.
                        if(AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(context)){
                            UPAccessPrivacyInfoNotifyActivity.register(new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                                @Override
                                public void onAccessPrivacyInfoAccepted() {
                                    playAd();
                                    UPAdsSdk.updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                                }

                                @Override
                                public void onAccessPrivacyInfoDefined() {
                                    playAd();
                                    UPAdsSdk.updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                                }
                            });
                            // NEW_TASK is needed because the context from UPAdsSdk is not
                            // necessarily an Activity.
                            Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }else{
                            playAd();
                        }
                    } else {
                        LogHelper.cpLogW("视频广告没有达到显示条件");
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * 播放激励视频广告
     */
    private void playAd() {
        // mTempAdapter keeps the played adapter for onAdClosed, which destroys it. The field is
        // still needed after releaseAdapter hands the adapter back.
        if (mRewardVideoAdapter != null) {
            mTempAdapter = mRewardVideoAdapter;
            // The state is reset and the listener attached before show(), so the first callbacks
            // from this play reach the shared base listener.
            mRewardVideoAdapter.resetState();
            mLogShowOk = true;
            mRewardVideoAdapter.setListener(getBaseAdListener());
            mRewardVideoAdapter.show();
            videoStartTime = System.currentTimeMillis();
            // Starts the open-fail timer after show().
            SdkUtils.postDelayed(mOpenFailRunnable, 3000);

            if (DebugFlags.isEnabled()) {
                DebugLogger.logPlay(mPlacement, getAffInfoJson(), FeatureKeys.MSG_PLAY, mTempRequestId);
            }
        }
        // A play is recorded and the tap guard cleared even when no adapter was present.
        ShowLimiter.recordPlay(mConfig);
        mWaitingShown = false;
        if (mRequest != null) {
            // The adapter is returned to the load strategy right after show is called, not when
            // the ad closes.
            mRequest.releaseAdapter(mRewardVideoAdapter, mTempRequestId);
        }
    }

    /**
     * 取得当前预缓存成功的联盟名称
     */
    private String getReadyAffNames() {
        //当前预缓存成功的联盟列表
        HashSet<String> hs = mRequest.getLoadedAdapterIds();
        // Each name gets a "|||" prefix, and the first prefix is cut off. Example: {"a","b"}
        // becomes "|||a|||b", which returns "a|||b". An empty set returns "". HashSet order is not
        // fixed, so names may come in any order.
        StringBuffer sb = new StringBuffer();
        for (String name : hs) {
            sb.append("|||");
            sb.append(name);
        }
        if (sb.length() < 3) {
            return "";
        }
        return sb.substring(3);
    }

    /**
     * 销毁实例，即销毁之前播放的广告，通常在销毁播放广告的页面时调用
     */
    public void destroy() {
        // Destroys only the current candidate adapter. The played adapter is destroyed separately
        // in onAdClosed.
        if (mRewardVideoAdapter != null) {
            mRewardVideoAdapter.destroy();
        }
    }


    /**
     * 处理基础广告状态回调
     */
    private RewardAdListener getBaseAdListener() {
        // Built once and reused for every play, so the per-play flags below live as long as the
        // wrapper. onAdOpened resets them at the start of each play.
        if (mBaseAdListener == null) {
            mBaseAdListener = new RewardAdListener() {
                // Set by onAdRewarded. The close handler uses it for the networks that report
                // rewards themselves.
                private boolean rewarded = false;
                // Read once per opening from the ABT config. When true, a click during the ad,
                // rather than watch time, decides the reward.
                private boolean abtEnabled = false;
                private boolean clicked = false;

                // True only when the config string for mCpPlacement parses as JSON and its ABT key
                // is exactly 1. An empty string, bad JSON or a missing key gives false.
                private boolean checkAbtConfig() {
                    boolean ret = false;
                    try {
                        String config = UPAdsSdk.getAbtConfigString(mCpPlacement);
                        if (!TextUtils.isEmpty(config)) {
                            JSONObject obj = new JSONObject(config);
                            if (obj.optInt(FeatureKeys.ABT_CONFIG_KEY) == 1) {
                                ret = true;
                            }
                        }
                    } catch (Throwable e) {

                    }
                    return ret;
                }
                @Override
                public void onAdOpened() {
                    LogHelper.i("UPRewardVideoWrapper onAdOpened");
                    // A real open cancels the pending open-fail report.
                    SdkUtils.cancel(mOpenFailRunnable);
                    rewarded = false;
                    abtEnabled = checkAbtConfig();
                    clicked = false;
                    SdkUtils.post(new SafeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdListener != null) {//原接口回传
                                mAdListener.onVideoAdDisplayed();
                            }
                        }
                    }));
                    if (DebugFlags.isEnabled()) {
                        DebugLogger.logOpened(mPlacement, getAffInfoJson(), FeatureKeys.MSG_OPENED, mTempRequestId);
                    }
                    try {
                        // mLogShowOk makes sure the opened event is sent once per playAd(), even
                        // if the adapter calls onAdOpened again.
                        if (mTempAffInfo != null && mLogShowOk) {
                            mLogShowOk = false;
                            HashMap<String, String> params = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                            }
                            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                            params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                            params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_OPENED).setParams(params).send();
                        }
                    } catch (Throwable e) {

                    } finally {
                        // In finally, so the tap guard is cleared even if building the report
                        // throws.
                        mWaitingShown = false;
                    }
                }

                @Override
                public void onAdRewarded() {
                    LogHelper.i("UPRewardVideoWrapper onAdRewarded");
                    // Only records the flag. Whether it matters depends on the network branch
                    // chosen at close.
                    rewarded = true;
                }

                @Override
                public void onAdOpenFailed(String message) {
                    LogHelper.i("UPRewardVideoWrapper onAdOpenFail");
                    // Fires for adapter failures and for mOpenFailRunnable. Either way it clears
                    // the flags, and only the first such report per play is sent.
                    SdkUtils.cancel(mOpenFailRunnable);
                    rewarded = false;
                    clicked = false;

                    if (DebugFlags.isEnabled()) {
                        DebugLogger.logOpened(mPlacement, getAffInfoJson(), FeatureKeys.MSG_OPEN_FAILED, mTempRequestId);
                    }
                    try {
                        if (mTempAffInfo != null && mLogShowOk) {
                            mLogShowOk = false;
                            HashMap<String, String> params = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                            }
                            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                            params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                            params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                            params.put(FeatureKeys.KEY_ERROR_MSG, message);
                            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_OPEN_FAILED).setParams(params).send();
                        }
                    } catch (Throwable e) {

                    } finally {
                        mWaitingShown = false;
                    }
                }

                @Override
                public void onAdClosed() {
                    LogHelper.i("UPRewardVideoWrapper onAdClosed");
                    SdkUtils.cancel(mOpenFailRunnable);
                    // Destroys the adapter saved by playAd(), not mRewardVideoAdapter, which a
                    // later isReady call may have replaced.
                    if (mTempAdapter != null) {
                        try {
                            // The played adapter is destroyed before the reward decision. Only
                            // cached fields and mTempAffInfo are read afterwards.
                            mTempAdapter.destroy();
                        } catch (Throwable e) {

                        }
                    }
					//1分钟后刷新预加载的广告
                    if(mRequest != null){
                        final Context context = UPAdsSdk.getContext();
                        if(context != null) {
                            // The reload is posted 60 s later and uses the mRequest present at
                            // that moment, which may be a newer strategy than the one at close.
                            SdkUtils.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mRequest.load(context);
                                }
                            }, 60 * 1000);
                        }
                    }

                    SdkUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            // A throwable anywhere here skips the reward and close callbacks. A
                            // missing aff info or network is judged as any other network.
                            try {
                                // A null aff info or network becomes "". That value matches none
                                // of the names below, so it falls through to the watch-time rule
                                // unless ABT is enabled.
                                String network = mTempAffInfo != null && mTempAffInfo.network != null ? mTempAffInfo.network : "";
                                long duration;
                                if(videoStartTime <= 0){
                                    duration = 0;
                                }else{
                                    // Milliseconds are scaled and cast, so fractions are dropped.
                                    // Example: 29,900 ms becomes 29 s. The start time is zeroed so
                                    // a second close for the same play gives 0.
                                    duration = (long) ((System.currentTimeMillis() - videoStartTime) * 0.001);
                                    videoStartTime = 0;
                                }

                                boolean shouldRewarded;
                                // The rule is chosen in order: the first two network names always
                                // use the adapter's reward flag, then ABT uses the click flag,
                                // then any network outside the five listed uses watch time, and
                                // the five listed use the reward flag.
                                if (network.equals(AdapterNames.ADMOB_NEW.getName()) || network.equals(AdapterNames.CHARTBOOST_N.getName())) {
                                    //admob和chartboost专用
                                    shouldRewarded = rewarded;
                                } else if (abtEnabled) {
                                    //ABT根据click事件来发奖励
                                    LogHelper.i("UPRewardVideoWrapper 按照click事件发奖励");
                                    shouldRewarded = clicked;
                                } else if (!network.equals(AdapterNames.ADMOB.getName())
                                        && !network.equals(AdapterNames.MAIO.getName())
                                        && !network.equals(AdapterNames.NEND.getName())
                                        && !network.equals(AdapterNames.PLAYABLEADS.getName())
                                        && !network.equals(AdapterNames.PLAYABLEADS_INNER.getName())) {
                                    //通过播放时长判断发奖
                                    LogHelper.i("UPRewardVideoWrapper 观看时间：" + duration + ", 发奖励的最小观看时间：" + mConfig.getMinWatchTime());
                                    // Example: 29 s watched against a minimum of 30 gives no
                                    // reward, and onVideoAdDontReward receives "videoTime is 29".
                                    shouldRewarded = duration >= mConfig.getMinWatchTime();
                                } else {
                                    shouldRewarded = rewarded;
                                }
                                if (shouldRewarded) {// 发奖励
                                    LogHelper.i("UPRewardVideoWrapper 发奖励, 联盟：" + network);
                                    SdkUtils.post(new SafeRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mAdListener != null) {//原接口回传
                                                mAdListener.onVideoAdReward();
                                            }
                                        }
                                    }));
                                    if (DebugFlags.isEnabled()) {
                                        DebugLogger.logReward(mPlacement, getAffInfoJson(), FeatureKeys.MSG_REWARD + ((mAdListener == null) ? "NO" : "YES"), mTempRequestId);
                                    }
                                    try {
                                        if (mTempAffInfo != null) {
                                            HashMap<String, String> params = new HashMap<>();
                                            if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                                params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                                            }
                                            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                                            params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                            params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_REWARD).setParams(params).send();
                                        }
                                    } catch (Throwable e) {
                                    }
                                } else {//不发放奖励
                                    LogHelper.i("UPRewardVideoWrapper 不发奖励, 联盟：" + network);
                                    // Copied into a final local so the posted runnable can read
                                    // it.
                                    final long videoTime = duration;
                                    SdkUtils.post(new SafeRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mAdListener != null) {//原接口回传
                                                // The text always gives watch time as the reason,
                                                // whichever rule actually denied the reward.
                                                mAdListener.onVideoAdDontReward("Video watched time too short, videoTime is " + videoTime);
                                            }
                                        }
                                    }));
                                    if (DebugFlags.isEnabled()) {
                                        DebugLogger.logNotReward(mPlacement, getAffInfoJson(), FeatureKeys.MSG_NOT_REWARD_TIME + duration + ", limited time: " + mConfig.getMinWatchTime(), mTempRequestId);
                                    }

                                    try {
                                        if (mTempAffInfo != null) {
                                            HashMap<String, String> params = new HashMap<>();
                                            if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                                params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                                            }
                                            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                                            params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                            params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_NOT_REWARD).setParams(params).send();
                                        }
                                    } catch (Throwable e) {

                                    }
                                }
                                // The close callback is posted after the reward or don't-reward
                                // callback. Posts run in order, so the app hears about the reward
                                // first.
                                SdkUtils.post(new SafeRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mAdListener != null) {//原接口回传
                                            mAdListener.onVideoAdClosed();
                                        }
                                    }
                                }));

                                if (DebugFlags.isEnabled()) {
                                    DebugLogger.logClosed(mPlacement, getAffInfoJson(), FeatureKeys.MSG_CLOSED + ((mAdListener == null) ? "NO" : "YES"), mTempRequestId);
                                }
                                try {
                                    if (mTempAffInfo != null) {
                                        HashMap<String, String> params = new HashMap<>();
                                        if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                            params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                                        }
                                        params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                                        params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                        params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                                        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CLOSED).setParams(params).send();
                                    }
                                } catch (Throwable e) {
                                }
                            } catch (Throwable e) {
                            }
                        }
                    });
                }

                @Override
                public void onAdClicked() {
                    LogHelper.i("UPRewardVideoWrapper onAdClicked");
                    // Under ABT, this flag is what grants the reward when the ad closes.
                    clicked = true;
                    SdkUtils.post(new SafeRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdListener != null) {//原接口回传
                                mAdListener.onVideoAdClicked();
                            }
                        }
                    }));
                    // Click tracking needs the global click-report flag and a snapshot from
                    // show(). Without aff info, only the app callback and debug log run.
                    if(AdapterConfig.getInstance().clickReportEnabled && mTempAffInfo != null) {
                        ClickTracker.getInstance().reportClick(mTempAffInfo.getId(), mTempRequestId, mTempAffInfo.affInfoJson);
                    }
                    if (DebugFlags.isEnabled()) {
                        DebugLogger.logClicked(mPlacement, getAffInfoJson(), FeatureKeys.MSG_CLICKED + ((mAdListener == null) ? "NO" : "YES"), mTempRequestId);
                    }
                    try {
                        if (mTempAffInfo != null) {
                            HashMap<String, String> params = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoJson != null) {
                                params.put(FeatureKeys.KEY_AFF_INFO, URLEncoder.encode(mTempAffInfo.affInfoJson, EncodingKeys.CHARSET));
                            }
                            params.put(FeatureKeys.KEY_PLACEMENT, mPlacement);
                            params.put(FeatureKeys.KEY_CP_PLACEMENT, mCpPlacement);
                            params.put(FeatureKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_CLICKED).setParams(params).send();
                        }
                    } catch (Throwable e) {

                    }
                }
            };
        }
        // Returns the same instance on every call, so every adapter played by this wrapper reports
        // to one shared set of flags.
        return mBaseAdListener;
    }
}
