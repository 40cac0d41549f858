/*
 * Static entry point for the ad SDK. init picks a foreign or domestic zone from the caller, a
 * stored preference, or a network lookup that waits for connectivity, and initSdk then starts the
 * base SDK, the adapters and an A/B test client the first time it runs, stamping sInitTimestamp as
 * the initialized marker. Shared static state holds the application context, a weak reference to
 * the current Activity and flags read elsewhere. Most public calls need init first, since they
 * return early, null or a default while sContext is null. Age, child (COPPA) and privacy-consent
 * state are persisted through PrefStore, and changes are reported as events on worker threads.
 */
package com.up.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.core.config.AdapterConfig;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;
import com.up.ads.starter.AdsStarter;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.EventReporter;
import com.up.ads.common.util.PrefStore;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.registry.SdkRegistry;
import com.up.ads.service.AbtConfigRegistry;
import com.up.ads.service.AccessPrivacyInfoService;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.net.AuctionClient;
import com.up.ads.debug.DebugFlags;
import com.up.ads.debug.DebugLogger;
import com.up.ads.unity.BaseProxy;
import com.up.ads.version.AdapterVersions;
import com.up.ads.version.AgeCalculator;
import com.up.ads.task.safe.SafeRunnable;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class UPAdsSdk {
    /**
     * Log tag handed to LogHelper at the start of both init overloads and used directly for
     * warnings.
     */
    public static String TAG = "AdsSdk_3008.3";
    private static String sManifestPackageName = null;
    /**
     * Application context saved by init; null until then, and most public methods treat null here
     * as not initialized and bail out.
     */
    private static Context sContext = null;
    /**
     * Wall-clock time of the first initSdk run; stays 0 before it, so isInited and the guards in
     * initSdk and updateAccessPrivacyInfoStatus compare it against 0.
     */
    protected static long sInitTimestamp = 0L;

    /**
     * Lowercased preference key caching the zone decision, true meaning foreign; once present,
     * init(ctx) and checkIpLocation reuse it instead of asking the network again.
     */
    private final static String KEY_ADS_GLOBAL_ZONE_FOREIGN = "KEY_ADS_GLOBAL_ZONE_FOREIGN".toLowerCase();
    /**
     * Lowercased preference key; while its stored boolean is true, A/B test initialization and
     * getAbtConfig are skipped.
     */
    public final static String KEY_ADS_ABTEST_DISENALBE = "KEY_ADS_ABTEST_DISENALBE".toLowerCase();

    private static boolean sIsCpLogable = false;

    /**
     * Last zone passed to initSdk; defaults to foreign and is updated even by calls that return
     * early because the SDK is already initialized.
     */
    public static boolean sIsIpForeign = true;
    /**
     * True only when init(ctx, zone) received an Activity; init(ctx) alone never sets it.
     */
    public static boolean sInitWithActivity = false;

    /**
     * 检查是否输出 log
     *
     * @return 是否输出 log
     */
    public static boolean isDebuggable() {
        return sIsCpLogable;
    }

    /**
     * Held weakly so the SDK does not keep the Activity alive; getContext falls back to the
     * application context once it is cleared.
     */
    private static WeakReference<Activity> mActivity;

    /**
     * 调用 SDK API 使用的 Context 上下文通过此方法获取
     */
    public static Context getContext() {
        // Returns the Activity while it is still alive, else the application context; null before
        // any init or setActivity call.
        if (null != mActivity && null != mActivity.get()) {
            return mActivity.get();
        }
        return sContext;
    }

    /**
     * 获取设备的 OpenId
     */
    public static String getOpenId(Context ctx) {
        return UpAnalysis.getOpenId(ctx);
    }

    protected static void setActivity(Activity ctx) {
        // A null Activity is ignored, leaving the previous reference in place; otherwise the old
        // reference is cleared before being replaced and the adapter config is pointed at the new
        // Activity.
        if (null != ctx) {
            if (null != mActivity) {
                mActivity.clear();
            }
            mActivity = new WeakReference<>(ctx);
            AdapterConfig.getInstance().setContext(ctx);
        }
    }

    /**
     * 初始化 UPAdsSdk
     *
     * @param ctx  上下文，建议使用 Activity 而不是 ApplicationContext
     * @param zone 指定广告zone
     */
    public static void init(Context ctx, UPAdsGlobalZone zone) {
        LogHelper.setTAG(TAG);
        // Only an Activity is remembered; any other context logs a warning but initialization
        // continues with its application context.
        if (ctx instanceof Activity) {
            mActivity = new WeakReference<>((Activity) ctx);
            sInitWithActivity = true;
        } else {
            Log.w(TAG, "Please init with activity ");
        }
        sContext = ctx.getApplicationContext();
        AdapterConfig.getInstance().setContext(ctx);
        // The three branches are exclusive: Auto delegates to init(ctx), which may defer initSdk
        // until a zone is known, while Foreign and Domestic store the choice first so later
        // init(ctx) calls reuse it, then initialize at once. A null zone matches none and
        // initializes nothing.
        if (zone == UPAdsGlobalZone.UPAdsGlobalZoneAuto) {
            init(ctx);
        }
        if (zone == UPAdsGlobalZone.UPAdsGlobalZoneForeign) {
            PrefStore.putBoolean(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
            initSdk(ctx, true);
        }
        if (zone == UPAdsGlobalZone.UPAdsGlobalZoneDomestic) {
            PrefStore.putBoolean(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN, false);
            initSdk(ctx, false);
        }
    }

    /**
     * 初始化 UPAdsSdk
     *
     * @param ctx 上下文，建议使用 Activity 而不是 ApplicationContext
     */
    public static void init(Context ctx) {
        LogHelper.setTAG(TAG);
        sContext = ctx.getApplicationContext();
        // Order of choice: a stored zone wins; otherwise, with a network, the lookup runs now;
        // otherwise a connectivity receiver waits and runs the lookup once the network is
        // available.
        if (PrefStore.containsKey(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(ctx, PrefStore.getBoolean(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else if (Util.isNetworkAvailable(ctx)) {
            checkIpLocation(ctx);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            //mReceiver跟UPAdsSdk一样是单例的，因此在checkIpLocation中发现初始化成功后就需要把mReceiver注销
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        // Availability is checked through getContext, while the lookup receives
                        // the broadcast's context.
                        if (Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                            checkIpLocation(context);
                        }
                    }
                }
            };
            // Registered on the application context, the same context unregisterReceiver uses to
            // remove it.
            getContext().getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * At most one receiver is tracked; it is nulled after unregistering, so a repeated call does
     * nothing.
     */
    private static BroadcastReceiver mReceiver = null;

    private static void unregisterReceiver() {
        if (mReceiver != null) {
            try {
                // Any exception from unregistering is swallowed so the lookup callbacks still go
                // on to initSdk.
                getContext().getApplicationContext().unregisterReceiver(mReceiver);
            } catch (Throwable ignored) {
            }
            mReceiver = null;
        }
    }

    private static void checkIpLocation(final Context ctx) {
        // The stored zone is checked again because this may run from the receiver after another
        // path has already decided it.
        if (PrefStore.containsKey(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(ctx, PrefStore.getBoolean(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else {
            AuctionClient.request(new AuctionCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // The result is stored before initializing so later starts skip the request,
                    // and the receiver is removed since no further connectivity events are needed.
                    PrefStore.putBoolean(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN, result);
                    unregisterReceiver();
                    initSdk(ctx, result);
                }

                // A failed lookup is persisted too, so it is not retried on later starts.
                @Override
                public void onFailed(Exception e) {
                    // 失败默认是海外
                    PrefStore.putBoolean(ctx, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
                    unregisterReceiver();
                    initSdk(ctx, true);
                }
            });
        }
    }

    private static void initSdk(Context ctx, boolean isForeign) {
        // Assigned before the guard, so a second call changes the zone flag even though the rest
        // of initialization is skipped.
        sIsIpForeign = isForeign;
        // Makes the setup below run once; a second call, for example from both init(ctx, zone) and
        // a later connectivity broadcast, only logs.
        if (sInitTimestamp > 0) {
            LogHelper.cpLogI("UPAdsSdk已经进行过初始化");
            return;
        }
        LogHelper.cpLogI("UPAdsSdk init is called");

        // Only warns; initialization proceeds even when the Admob component check fails.
        if (!AdapterVersions.isAdmobVersionSupported()) {
            Log.w(TAG, "请使用 17.2.0 以上版本的 Admob 组件");
            Log.w(TAG, "Use Admob in versions 17.2.0 or above");
            Log.w(TAG, "请使用 17.2.0 以上版本的 Admob 组件");
            Log.w(TAG, "Use Admob in versions 17.2.0 or above");
        }

        // 初始化基础 Sdk
        UpBaseSdk.init(ctx, isForeign);
        // 验证字符串表是否正确加载
        SdkUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!FeatureKeys.isLoaded()) {
                    LogHelper.i("AdsStrTable exist empty string.....");
                }
            }
        });

        // Common parameters attached to reported events; setParamIfAbsent keeps an environment
        // value that was already set.
        EventReporter.setParam(EncodingKeys.KEY_SDK_VERSION, "3008");
        EventReporter.setParam("__sub_ver", "3008.3");
        EventReporter.setParamIfAbsent("__env", "1");

        // 记录初始化时间
        sInitTimestamp = System.currentTimeMillis();
        // The timestamp is set before the setup below, so isInited already returns true while
        // these steps run. Core, ads and extras are set up in this order, then the starter, and
        // mediation only when the Facebook or Admob adapter is enabled.
        AdapterConfig.getInstance().initCore();
        AdapterConfig.getInstance().initAds();
        AdapterConfig.getInstance().initExtras();
        AdsStarter.start();
        if (AdapterConfig.getInstance().mFacebookEnabled || AdapterConfig.getInstance().mAdmobEnabled) {
            AdapterConfig.getInstance().initMediation();
        }
        // Uses the private overload with an empty account id, which skips the public method's
        // empty-id check; sContext was set by init before initSdk runs.
        initAbtConfigJson(sContext, "", false, 0, "", "", -1, null);
        // The registry is created only when the config enables it; getInstance is called for its
        // creation alone.
        if (AdapterConfig.getInstance().mRegistryEnabled) {
            SdkRegistry.getInstance();
        }
    }

    /**
     * 初始化 ABTest 配置
     */
    public static void initAbtConfigJson(String gameAccountId, boolean forceRealtime, int delaytime, String userId,
                                         String ext, int aBtestAbility, String[] impressionArray) {
        // The public entry requires init and a non-empty account id; each failure logs and returns
        // without reaching the A/B client.
        if (null == sContext) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            if (DebugFlags.isEnabled()) {
                DebugLogger.logDebug("AD SDK is not inited.");
            }
            return;
        }
        if (TextUtils.isEmpty(gameAccountId)) {
            LogHelper.cpLogE("gameAccountId 请传入用户Id，不能为空");
            if (DebugFlags.isEnabled()) {
                DebugLogger.logDebug("gameAccountId is null or empty.");
            }
            return;
        }
        initAbtConfigJson(sContext, gameAccountId, forceRealtime, delaytime, userId, ext, aBtestAbility, impressionArray);
    }

    private static void initAbtConfigJson(Context context, String gameAccountId, boolean forceRealtime, int delaytime, String userId,
                                          String ext, int aBtestAbility, String[] impressionArray) {
        // The stored disable flag overrides every caller, including the call from initSdk.
        if (PrefStore.getBoolean(context, KEY_ADS_ABTEST_DISENALBE)) {
            if (DebugFlags.isEnabled()) {
                DebugLogger.logDebug("ABTest is disable now.");
            }
            return;
        }

        // The client is chosen by the account id passed in.
        AbtConfigRegistry.getClient(gameAccountId).init(context, gameAccountId, forceRealtime, delaytime, userId, ext, aBtestAbility, impressionArray);
    }

    /**
     * 获取广告位对应的 ABTest 配置
     */
    public static JSONObject getAbtConfig(String placementId) {
        // Returns null when not initialized, for an empty placement id, or while A/B testing is
        // disabled; otherwise the fetched config, which may itself be null.
        if (null == sContext) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            if (DebugFlags.isEnabled()) {
                DebugLogger.logPlacement("AD SDK is not inited.", placementId);
            }
            return null;
        }

        if (TextUtils.isEmpty(placementId)) {
            if (DebugFlags.isEnabled()) {
                DebugLogger.logPlacement("placementId is null or empty.", placementId);
            }
            LogHelper.cpLogE("getAbtConfig 请传入正确的广告位，不能为空");
            return null;
        }

        if (PrefStore.getBoolean(getContext().getApplicationContext(), KEY_ADS_ABTEST_DISENALBE)) {
            if (DebugFlags.isEnabled()) {
                DebugLogger.logPlacement("ABTest is disable now.", placementId);
            }
            return null;
        }

        // Config is read through the client registered under the key forcp, whatever account id
        // initialization used.
        JSONObject result = AbtConfigRegistry.getClient("forcp").fetchConfig(sContext, placementId);

        if (null != result) {
            LogHelper.cpLogI("placementId: " + placementId + " and config: " + result.toString());
        }

        if (DebugFlags.isEnabled()) {
            DebugLogger.logConfig("placementId:" + placementId + ", config:" + (null == result ? "" : result.toString()), placementId);
        }
        return result;
    }

    /**
     * 获取广告位对应的配置
     *
     * @return 返回广告位对应的配置
     */
    public static String getAbtConfigString(String key) {
        // Passes the key as a placement id; a null from getAbtConfig gives null here too.
        final JSONObject config = getAbtConfig(key);

        if (null == config) {
            return null;
        }
        return config.toString();
    }

    /**
     * SDK 是否初始化
     */
    public static boolean isInited() {
        return sInitTimestamp > 0;
    }

    /**
     * 返回 SDK 日志当前是否开启
     */
    public static boolean isLogOpened() {
        return AdapterConfig.getInstance().isLogEnabled();
    }

    /**
     * 设置是否输出 log，请在 init 之前进行设置，全局生效
     *
     * @param debuggable 是否输出 log
     */
    public static void setDebuggable(boolean debuggable) {
        // Stored here and forwarded to the base SDK; isDebuggable reflects it immediately, with or
        // without init.
        sIsCpLogable = debuggable;
        UpBaseSdk.setDebuggable(sIsCpLogable);
    }

    /**
     * 提供给CP使用来设置年龄合规 请保证出生日期在今天以前
     *
     * @param year  年
     * @param month 月
     */
    public static void setBirthday(int year, int month) {
        // Rejects with a warning and stores nothing when: not initialized, year 1900 or earlier,
        // month outside 1 to 12, or a birth month starting after now.
        if (null == sContext) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            return;
        }
        if (year <= 1900) {
            Log.w(TAG, "年份不正确，请输入大于1900的数值");
            return;
        }
        if (!(month >= 1 && month <= 12)) {
            Log.w(TAG, "月份不正确，请输入[1-12]的数值");
            return;
        }
        // The deprecated Date constructor counts years from 1900 and months from 0, so month 3
        // becomes index 2; the date is the first day of that month.
        Date birth = new Date(year - 1900, month - 1, 1);
        Date today = new Date();
        if (birth.after(today)) {
            Log.w(TAG, "输入日期大于现在，请重新输入");
            return;
        }
        // Any failure from storage or age calculation is swallowed, leaving earlier writes in
        // place.
        try {
            PrefStore.putInt(sContext, FeatureKeys.KEY_BIRTH_YEAR, year);
            PrefStore.putInt(sContext, FeatureKeys.KEY_BIRTH_MONTH, month);
            // The age is treated as months here, as getAge divides it by 12; a zero age is not
            // stored and an unchanged one is not rewritten.
            int age = AgeCalculator.calculateAge(birth);
            if (age != 0 && age != PrefStore.getInt(sContext, FeatureKeys.KEY_AGE)) {
                PrefStore.putInt(sContext, FeatureKeys.KEY_AGE, age);
            }
            // The threshold is 13*12+1 = 157, so 156 months (13 years) still counts as a child and
            // 157 does not.
            boolean isChild = age < 13 * 12 + 1;
            setIsChild(isChild);
        } catch (Throwable ignored) {
        }
    }

    /**
     * COPPA 设置是否是儿童用户，儿童开启COPPA
     */
    public static void setIsChild(final boolean isChild) {
        if (null == sContext) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            return;
        }
        LogHelper.i("COPPA setIsChild input is " + isChild);
        // Log only; the value is stored below whether or not COPPA is enabled.
        if (isChild && AdapterConfig.getInstance().mCoppaEnabled) {
            Log.i(TAG, "User is child, we will comply with the COPPA");
        }
        try {
            boolean isCurrentChild = PrefStore.getBoolean(sContext, FeatureKeys.KEY_IS_CHILD);
            boolean coppaSynced = PrefStore.getBoolean(sContext, FeatureKeys.KEY_COPPA_SYNCED);
            // Writes and reports only when the value changed or no report has been confirmed yet;
            // repeated identical calls after a sync do nothing.
            if (!coppaSynced || (isCurrentChild != isChild)) {
                PrefStore.putBoolean(sContext, FeatureKeys.KEY_IS_CHILD, isChild);
                // 在子线程延迟上报 COPPA 状态
                SdkUtils.runOnWorkThread(new SafeRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> eventMap = new HashMap<>();
                        // Birth fields are read when the task runs two seconds later, so they
                        // reflect whatever setBirthday stored by then.
                        final int birthYear = PrefStore.getInt(sContext, FeatureKeys.KEY_BIRTH_YEAR);
                        final int birthMonth = PrefStore.getInt(sContext, FeatureKeys.KEY_BIRTH_MONTH);

                        eventMap.put(FeatureKeys.KEY_MAP_BIRTH_YEAR, birthYear + "");
                        eventMap.put(FeatureKeys.KEY_MAP_BIRTH_MONTH, birthMonth + "");

                        eventMap.put(FeatureKeys.KEY_MAP_IS_CHILD, isChild ? "1" : "0");
                        EventReporter.getInstance().setEvent(FeatureKeys.KEY_EVENT_COPPA).setParams(eventMap).send();
                        // The synced flag is set only after send is called, so if the task fails
                        // before this line, the next setIsChild reports again.
                        PrefStore.putBoolean(sContext, FeatureKeys.KEY_COPPA_SYNCED, true);
                    }
                }), 2000);
            }
        } catch (Throwable ignored) {
        }
    }

    public static int getAge() {
        // Stored months divided by 12, truncating: 150 gives 12 and 11 gives 0; a child whose
        // result is 0 is reported as 12.
        int age = PrefStore.getInt(sContext, FeatureKeys.KEY_AGE) / 12;
        if (isChild() && age == 0) age = 12;
        LogHelper.d("COPPA getAge return " + age);
        return age;
    }

    /**
     * 返回 CP 所设置的用户的儿童状态，判断用户是否是儿童审核状态
     *
     * @return 是否是儿童
     */
    public static boolean isChild() {
        // Before init this reports a child; when COPPA is disabled in the adapter config it
        // reports false whatever was stored.
        if (null == sContext) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            return true;
        }
        if (!AdapterConfig.getInstance().mCoppaEnabled) {
            LogHelper.d("COPPA openCoppa is false, isChild return false");
            return false;
        }
        boolean isChild = PrefStore.getBoolean(sContext, FeatureKeys.KEY_IS_CHILD);
        LogHelper.d("COPPA isChild return " + isChild);
        return isChild;
    }

    /**
     * SDK 内部 Manifest 读取包名
     */
    public static String getManifestPackageName() {
        return sManifestPackageName;
    }

    public static void setManifestPackageName(String manifestPackageName) {
        sManifestPackageName = manifestPackageName;
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    /**
     * 设置客户自定义Id
     */
    public static void setCustomerId(String customerId) {
        // Null or empty ids are ignored.
        if (TextUtils.isEmpty(customerId))
            return;
        UpAnalysis.setCustomerId(customerId);
    }

    /**
     * SDK 前台恢复 需要 CP 在前台展示的时候主动调用
     */
    public static void onApplicationResume() {
        // Focus changes before init are dropped, not queued.
        if (isInited()) {
            BaseProxy.onApplicationFocus(true);
        }
    }

    /**
     * SDK 前台压后台 需要 CP 在前台压后台的时候主动调用
     */
    public static void onApplicationPause() {
        if (isInited()) {
            BaseProxy.onApplicationFocus(false);
        }
    }

    /**
     * 手动加载广告
     */
    public static void loadUpAdsByManual() {
        // Goes straight to the adapter config, with no init check here.
        AdapterConfig.getInstance().loadAds();
    }

    /**
     * 判断用户是不是欧盟区域用户
     */
    public static void isEuropeanUnionUser(Context context, UPEuropeanUnionUserCheckCallBack callback) {
        AccessPrivacyInfoService.checkEuropeanUnionUser(context, callback);
    }

    /**
     * 隐私信息访问 初始化
     */
    public static void initAccessPrivacyInfoStatus(Context context) {

        AccessPrivacyInfoService.initPrivacyInfo(context);
    }

    /**
     * 请求通知隐私信息访问状态
     */
    public static void notifyAccessPrivacyInfoStatus(final Context context, final UPAccessPrivacyInfoStatusCallBack callback) {
        // The stored status is compared by enum ordinal; a value matching none of the three leaves
        // the callback uncalled.
        final int status = PrefStore.getInt(context, EncodingKeys.KEY_PRIVACY_STATUS);
        if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted.ordinal()) {
            if (callback != null) {
                callback.onAccessPrivacyInfoAccepted();
            }
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal()) {
            if (callback != null) {
                callback.onAccessPrivacyInfoDefined();
            }
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.ordinal()) {

            // The wrapper callback is registered before the activity starts, so the user's choice
            // is persisted through updateAccessPrivacyInfoStatus before the caller's callback
            // runs.
            UPAccessPrivacyInfoNotifyActivity.register(new UPAccessPrivacyInfoStatusCallBack() {
                @Override
                public void onAccessPrivacyInfoAccepted() {
                    updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                    if (callback != null) {
                        callback.onAccessPrivacyInfoAccepted();
                    }
                }

                @Override
                public void onAccessPrivacyInfoDefined() {
                    updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                    if (callback != null) {
                        callback.onAccessPrivacyInfoDefined();
                    }
                }
            });

            Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // notice activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 更新隐私信息访问状态
     */
    public static void updateAccessPrivacyInfoStatus(final Context context, final AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum gdprStatus) {
        // The old status is read before the overwrite so the change can be detected below.
        int oldStatus = PrefStore.getInt(context, EncodingKeys.KEY_PRIVACY_STATUS);
        PrefStore.putInt(context, EncodingKeys.KEY_PRIVACY_STATUS, gdprStatus.ordinal());
        // Declining turns off event reporting and analysis data access right away, whether or not
        // the status changed.
        if (gdprStatus == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            EventReporter.disableEvents();
            UpAnalysis.disableAccessPrivacyInformation();
        }
        // 状态有变化且 SDK 尚未初始化时才保存新状态
        if (oldStatus != gdprStatus.ordinal() && sInitTimestamp <= 0) {
            AccessPrivacyInfoManager.init(context);
            // Posted through SdkUtils.post, so saveStatus runs later rather than inline.
            SdkUtils.post(new Runnable() {
                @Override
                public void run() {
                    AccessPrivacyInfoService.saveStatus(context, gdprStatus.ordinal());
                }
            });
        }
    }

    /**
     * 获取隐私信息访问状态
     */
    public static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        int status = PrefStore.getInt(context, EncodingKeys.KEY_PRIVACY_STATUS);
        // Converts the stored ordinal through the enum's own valueOf(int) lookup.
        return AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.valueOf(status);
    }

    /**
     * Passed to init(ctx, zone): Foreign and Domestic fix the zone and persist it, while Auto
     * leaves it to a stored value or the network lookup.
     */
    public enum UPAdsGlobalZone {
        UPAdsGlobalZoneForeign,
        UPAdsGlobalZoneDomestic,
        UPAdsGlobalZoneAuto
    }

    public interface UPEuropeanUnionUserCheckCallBack {
        /**
         * 是否是欧盟用户
         */
        void isEuropeanUnionUser(boolean isEuropeanUnionUser);
    }

    /**
     * Receives the stored or newly chosen privacy decision from notifyAccessPrivacyInfoStatus.
     */
    public interface UPAccessPrivacyInfoStatusCallBack {
        void onAccessPrivacyInfoAccepted();

        void onAccessPrivacyInfoDefined();
    }
}
