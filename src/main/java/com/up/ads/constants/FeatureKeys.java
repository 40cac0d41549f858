/*
 * Holds string constants and one check, isLoaded, which walks this class's declared fields by
 * reflection and answers false when any static String field is null or empty. Several groups hold
 * equal values under different names, so match values by their strings, not by constant names.
 */
package com.up.ads.constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The SDK's string table: preference keys, event names and parameters, log messages, placement
 * names and the class names that tell which ad network SDKs are present.
 */
public class FeatureKeys {
    // Setting: the ad service's base URL, a <meta-data> entry of the host app's manifest
    public static final String META_SERVER_URL = "com.up.ads.SERVER_URL";

    // Placements
    public static final String DEFAULT_PLACEMENT = "default";
    /**
     * A second placement name beside DEFAULT_PLACEMENT, whose value matches the placement
     * ExampleActivity gives its interstitial.
     */
    public static final String DEBUG_PLACEMENT = "debug";

    // Preference keys
    public static final String KEY_BIRTH_YEAR = "up_birth_year";
    /**
     * Each preference key starts with up_, the same prefix as EncodingKeys.KEY_PRIVACY_STATUS; the
     * event parameters below use the same words without it, as is_child for KEY_IS_CHILD.
     */
    public static final String KEY_BIRTH_MONTH = "up_birth_month";
    public static final String KEY_AGE = "up_age";
    public static final String KEY_IS_CHILD = "up_is_child";
    public static final String KEY_COPPA_SYNCED = "up_coppa_synced";
    public static final String KEY_EU_USER = "up_eu_user";
    /**
     * The abt preference key is separate from ABT_CONFIG_KEY below, whose value is abt_click.
     */
    public static final String KEY_ABT_CONFIGS = "up_abt_configs";
    public static final String KEY_REGISTERED = "up_registered";

    // Event names
    public static final String KEY_EVENT_COPPA = "coppa";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_ISREADY_RESULT = "isready_result";
    public static final String EVENT_CONFIG_MISSING = "config_missing";
    public static final String EVENT_NO_CONFIG = "no_config";
    public static final String EVENT_NO_CONFIG_SHOW = "no_config_show";
    public static final String EVENT_SHOW_READY = "show_ready";
    public static final String EVENT_SHOW_ADAPTER = "show_adapter";
    public static final String EVENT_OPENED = "opened";
    /**
     * open_fail and open_failed are two distinct values, so a report that filters on one misses
     * the other.
     */
    public static final String EVENT_OPEN_FAIL = "open_fail";
    public static final String EVENT_OPEN_FAILED = "open_failed";
    public static final String EVENT_CLOSED = "closed";
    /**
     * click and clicked are likewise distinct values.
     */
    public static final String EVENT_CLICK = "click";
    public static final String EVENT_CLICKED = "clicked";
    public static final String EVENT_SHOW = "show";
    public static final String EVENT_READY_CHECK = "ready_check";
    public static final String EVENT_READY_AFF = "ready_aff";
    /**
     * The same string, priority, as the parameter KEY_PRIORITY.
     */
    public static final String EVENT_PRIORITY = "priority";
    public static final String EVENT_REWARD = "reward";
    public static final String EVENT_NOT_REWARD = "not_reward";

    // Event parameters
    public static final String KEY_MAP_BIRTH_YEAR = "birth_year";
    /**
     * birth_year and birth_month are the unprefixed forms of the birth preference keys above.
     */
    public static final String KEY_MAP_BIRTH_MONTH = "birth_month";
    public static final String KEY_MAP_IS_CHILD = "is_child";
    public static final String KEY_PLACEMENT = "placement";
    public static final String KEY_CP_PLACEMENT = "cp_placement";
    public static final String KEY_RESULT = "result";
    /**
     * unit_id is also the key AdapterItem.parse reads and AffInfo.update writes.
     */
    public static final String KEY_UNIT_ID = "unit_id";
    /**
     * request_id matches the key AffInfo writes; the auction report fields use rid,
     * REQUEST_ID_KEY, instead.
     */
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_ERROR_TYPE = "error_type";
    public static final String VALUE_CONFIG_NOT_FOUND = "config_not_found";
    /**
     * The same name and value as EncodingKeys.KEY_REASON.
     */
    public static final String KEY_REASON = "reason";
    /**
     * The same value as the event name EVENT_CONFIG_MISSING.
     */
    public static final String REASON_CONFIG_MISSING = "config_missing";
    public static final String KEY_READY_NETWORKS = "ready_networks";
    public static final String KEY_READY_AFF_NAMES = "ready_aff_names";
    public static final String KEY_ADAPTER_INDEX = "adapter_index";
    public static final String KEY_FAIL_REASON = "fail_reason";
    public static final String KEY_ERROR_MSG = "error_msg";
    public static final String KEY_AFF_INFO = "aff_info";
    public static final String KEY_IS_READY = "is_ready";
    /**
     * The same value as EVENT_PRIORITY and as the priority key AffInfo writes.
     */
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_AD_TYPE = "ad_type";
    public static final String KEY_AD_NAME = "ad_name";
    /**
     * banner equals AdType.BANNER.toString().
     */
    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_OTHER = "other";
    public static final String ABT_CONFIG_KEY = "abt_click";

    // Auction report fields
    public static final String REQUEST_ID_KEY = "rid";
    /**
     * rewardvideo and interstitial equal AdTypes.REWARDVIDEO and AdTypes.INTERSTITIAL, and also
     * the lower-cased AdType names.
     */
    public static final String REWARD_VIDEO_AUCTION = "rewardvideo";
    public static final String INTERSTITIAL_AUCTION = "interstitial";
    public static final String KEY_SORT_INDEX = "sort_index";
    public static final String KEY_READY = "ready";
    public static final String KEY_PRICE = "price";
    public static final String KEY_ADAPTER_KEY = "adapter_key";
    /**
     * network is also the key AdapterItem.parse reads and AffInfo.update writes.
     */
    public static final String KEY_NETWORK = "network";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_BID_INFO = "bid_info";

    // States
    public static final String REQUIRED_STATE = "foreground";
    /**
     * SdkManager.getState answers REQUIRED_STATE, foreground, when AdStatusMonitor reports the
     * foreground, and this value otherwise.
     */
    public static final String STATE_BACKGROUND = "background";
    /**
     * NetworkUtils.getNetworkType answers this when no connection is active or the lookup throws;
     * its other two answers, wifi and mobile, are written as literals there.
     */
    public static final String NETWORK_NONE = "none";

    // Debug log messages
    public static final String SHOW_TYPE = "interstitial";
    /**
     * The interstitial messages end in a colon and a space, so text is appended to them; SHOW_TYPE
     * above holds interstitial, the same value as INTERSTITIAL_AUCTION.
     */
    public static final String MSG_OPENED_PREFIX = "InterstitialAd onOpened() is called: ";
    public static final String MSG_OPEN_FAIL_PREFIX = "InterstitialAd onOpenFail() is called: ";
    public static final String MSG_CLICKED_PREFIX = "InterstitialAd onClicked() is called: ";
    public static final String MSG_PLAY = "RewardVideo play";
    public static final String MSG_OPENED = "RewardVideo onOpened() is called";
    public static final String MSG_OPEN_FAILED = "RewardVideo onOpenFailed() is called";
    /**
     * Ends in listener: followed by a space, so text follows it in the log line; MSG_CLOSED and
     * MSG_CLICKED end the same way.
     */
    public static final String MSG_REWARD = "RewardVideo onReward() is called, listener: ";
    /**
     * Ends in watched time: followed by a space, so a time value follows it.
     */
    public static final String MSG_NOT_REWARD_TIME = "RewardVideo not rewarded, watched time: ";
    public static final String MSG_CLOSED = "RewardVideo onClosed() is called, listener: ";
    public static final String MSG_CLICKED = "RewardVideo onClicked() is called, listener: ";
    public static final String MSG_NO_CONFIG_REWARD = "RewardVideo rewarded without playing, show_ad is off";
    public static final String MSG_NO_CONFIG = "Banner has no config";
    /**
     * MSG_INIT_ERROR, MSG_CLICK, MSG_LOAD_FAILED and MSG_LOAD_EXCEPTION end in a colon for
     * appended text; the other banner messages stand alone.
     */
    public static final String MSG_INIT_ERROR = "Banner init error: ";
    public static final String MSG_CLICK = "Banner onClicked() is called: ";
    public static final String MSG_LOADED = "Banner loaded";
    public static final String MSG_LOAD_FAILED = "Banner load failed: ";
    public static final String MSG_REQUEST = "Banner request";
    public static final String MSG_LOAD_EXCEPTION = "Banner load exception: ";
    public static final String MSG_SHOWN = "Banner shown";

    // Unity bridge events and actions
    public static final String EVENT_LOAD_SUCCEEDED = "interstitial_load_succeeded";
    /**
     * Events and actions pair up by constant name where both exist, for example
     * interstitial_load_succeeded with interstitial_did_load; EVENT_WILL_SHOW has no action, and
     * ACTION_CLICKED and ACTION_CLOSED have no interstitial event in this group.
     */
    public static final String EVENT_LOAD_FAILED = "interstitial_load_failed";
    public static final String EVENT_WILL_SHOW = "interstitial_will_show";
    public static final String EVENT_DISPLAYED = "interstitial_displayed";
    public static final String ACTION_LOAD_SUCCEEDED = "interstitial_did_load";
    public static final String ACTION_LOAD_FAILED = "interstitial_did_fail";
    public static final String ACTION_DISPLAYED = "interstitial_did_show";
    public static final String ACTION_CLICKED = "interstitial_did_click";
    public static final String ACTION_CLOSED = "interstitial_did_close";
    /**
     * Every reward event except EVENT_REWARD_WILL_SHOW has an ACTION_ twin; EVENT_REWARDED pairs
     * with reward_did_given and EVENT_DONT_REWARD with reward_did_abandon.
     */
    public static final String EVENT_REWARD_LOAD_SUCCEEDED = "reward_load_succeeded";
    public static final String EVENT_REWARD_LOAD_FAILED = "reward_load_failed";
    public static final String EVENT_REWARD_WILL_SHOW = "reward_will_show";
    public static final String EVENT_REWARD_DISPLAYED = "reward_displayed";
    public static final String EVENT_REWARD_CLICKED = "reward_clicked";
    public static final String EVENT_REWARD_CLOSED = "reward_closed";
    public static final String EVENT_REWARDED = "reward_given";
    /**
     * The event value is reward_cancel, while its action is reward_did_abandon.
     */
    public static final String EVENT_DONT_REWARD = "reward_cancel";
    public static final String ACTION_REWARD_LOAD_SUCCEEDED = "reward_did_load";
    public static final String ACTION_REWARD_LOAD_FAILED = "reward_did_fail";
    public static final String ACTION_REWARD_DISPLAYED = "reward_did_show";
    public static final String ACTION_REWARD_CLICKED = "reward_did_click";
    public static final String ACTION_REWARD_CLOSED = "reward_did_close";
    public static final String ACTION_REWARDED = "reward_did_given";
    public static final String ACTION_DONT_REWARD = "reward_did_abandon";
    public static final String EVENT_ICON_LOADED = "icon_loaded";
    public static final String EVENT_ICON_LOAD_FAILED = "icon_load_failed";
    public static final String EVENT_ICON_CLICKED = "icon_clicked";
    public static final String EVENT_ICON_DISPLAYED = "icon_displayed";
    /**
     * Each icon action ends in a colon, so it is a prefix with text appended after it.
     */
    public static final String ACTION_ICON_LOADED_PREFIX = "icon_did_load:";
    public static final String ACTION_ICON_LOAD_FAILED_PREFIX = "icon_did_fail:";
    public static final String ACTION_ICON_CLICKED_PREFIX = "icon_did_click:";
    public static final String ACTION_ICON_DISPLAYED_PREFIX = "icon_did_show:";

    // Ad network SDK classes (the Facebook and Admob ones are provided by the stand-ins in stubs/)
    public static final String ADMOB_BASE_CLASS = "com.google.android.gms.ads.MobileAds";
    /**
     * Each is a fully qualified name of the kind SdkUtils.isAvailable passes to Class.forName; a
     * name that fails to load makes isAvailable answer false rather than throw.
     */
    public static final String ADMOB_CLASS = "com.google.android.gms.ads.InterstitialAd";
    public static final String ADMOB_CORE_CLASS = "com.google.android.gms.ads.AdRequest";
    public static final String ADMOB_BIND_CLASS = "com.google.android.gms.ads.reward.RewardedVideoAd";
    public static final String ADMOB_NEW_CLASS = "com.google.android.gms.ads.rewarded.RewardedAd";
    /**
     * AudienceNetworkAds and the InterstitialAd class below are the classes
     * FacebookInterstitialAdapter calls directly, and Ad is the type its listener callbacks
     * receive.
     */
    public static final String FACEBOOK_CLASS = "com.facebook.ads.AudienceNetworkAds";
    public static final String FACEBOOK_AUDIENCE_CLASS = "com.facebook.ads.Ad";
    public static final String FACEBOOK_REWARDED_CLASS = "com.facebook.ads.RewardedVideoAd";
    public static final String FACEBOOK_EXTRA_VIDEO_CLASS = "com.facebook.ads.RewardedVideoAdListener";
    public static final String FACEBOOK_EXTRA_INTERSTITIAL_CLASS = "com.facebook.ads.InterstitialAd";
    public static final String FACEBOOK_VERSION_CLASS = "com.facebook.ads.BuildConfig";
    /**
     * A field name, not a class name, like APPLOVIN_VERSION_FIELD.
     */
    public static final String VERSION_FIELD = "VERSION_NAME";
    public static final String VUNGLE_CLASS = "com.vungle.warren.Vungle";
    public static final String VUNGLE_EXTRA_CLASS = "com.vungle.warren.AdConfig";
    public static final String VUNGLE_VERSION_CLASS = "com.vungle.warren.BuildConfig";
    public static final String ADCOLONY_CLASS = "com.adcolony.sdk.AdColony";
    public static final String UNITY_CLASS = "com.unity3d.ads.UnityAds";
    public static final String APPLOVIN_CLASS = "com.applovin.sdk.AppLovinSdk";
    /**
     * The same class name as APPLOVIN_CLASS.
     */
    public static final String APPLOVIN_VERSION_CLASS = "com.applovin.sdk.AppLovinSdk";
    public static final String APPLOVIN_VERSION_FIELD = "VERSION";
    public static final String PLAYABLEADS_CLASS = "com.playableads.PlayableAds";
    public static final String PLAYABLEADS_EXTRA_CLASS = "com.playableads.PlayPreloadingListener";
    /**
     * The inner variants live in the separate package com.playableads.inner, with the same simple
     * class names as the outer ones.
     */
    public static final String PLAYABLEADS_INNER_CLASS = "com.playableads.inner.PlayableAds";
    public static final String PLAYABLEADS_INNER_EXTRA_CLASS = "com.playableads.inner.PlayPreloadingListener";
    public static final String PLAYABLEADS_VERSION_CLASS = "com.playableads.BuildConfig";
    public static final String CHARTBOOST_CLASS = "com.chartboost.sdk.Chartboost";
    /**
     * Names a class in a different package from CHARTBOOST_CLASS.
     */
    public static final String CHARTBOOST_N_CLASS = "com.chartboost.heliumsdk.HeliumSdk";
    public static final String IRONSOURCE_CLASS = "com.ironsource.mediationsdk.utils.IronSourceUtils";
    public static final String VK_CLASS = "com.my.target.ads.InterstitialAd";
    public static final String VK_VERSION_CLASS = "com.my.target.common.MyTargetVersion";
    public static final String MAIO_CLASS = "jp.maio.sdk.android.MaioAds";
    public static final String NEND_CLASS = "net.nend.android.NendAdInterstitial";
    public static final String AMAZON_CLASS = "com.amazon.device.ads.AdRegistration";

    /**
     * True when none of the String constants above is empty.
     */
    public static boolean isLoaded() {
        try {
            // getDeclaredFields lists only this class's own fields, so a constant moved to another
            // class is no longer checked.
            for (Field field : FeatureKeys.class.getDeclaredFields()) {
                // Only static String fields are examined; with every constant here non-empty, the
                // loop ends and the method answers true, and one empty constant turns the answer
                // false.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    // get(null) reads a static value without an instance.
                    String value = (String) field.get(null);
                    if (value == null || value.length() == 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            // A reflection error answers false, the same as an empty constant.
            return false;
        }
    }
}
