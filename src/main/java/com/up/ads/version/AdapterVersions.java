/*
 * Reports which ad network SDKs are present in the app, and their versions, by probing key classes
 * through SdkUtils.isAvailable and reading version strings from each SDK. The per-network checks
 * feed isAdapterAvailable(), which maps an adapter name to its check. getAdapterVersion() uses
 * that gate before reading a version, either through a public SDK call or through
 * readStaticField() reflection. isAdmobVersionSupported() adds a minimum-version test for Admob.
 * Every method is static and the class holds no state.
 */
package com.up.ads.version;

import android.content.Context;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.amazon.device.ads.AdRegistration;
import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;

import jp.maio.sdk.android.MaioAds;

import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.util.SdkUtils;

public class AdapterVersions {
    /**
     * False only when Admob is in the app and its version is below 17.2.0.
     */
    public static boolean isAdmobVersionSupported() {
        // Missing Admob counts as supported, so the result can only block an installed old
        // version.
        if (!isAdmobEnabled()) {
            return true;
        }
        try {
            String[] parts = MobileAds.getVersionString().split("\\.");
            int[] min = {17, 2, 0};
            for (int i = 0; i < min.length; i++) {
                // Each part is cut at its first non-digit before parsing, and missing parts count
                // as 0. Examples: "17.1.9" stops at 1 < 2 and gives false; "17.2" pads to 17.2.0
                // and gives true; "20.0.0-beta" gives true at the first part.
                int part = i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
                // The first part that differs decides; equal parts move on, so an exact 17.2.0
                // falls through to true.
                if (part != min[i]) {
                    return part > min[i];
                }
            }
            return true;
        } catch (Throwable t) {
            // A version that cannot be parsed, or an absent Admob class, is treated as supported.
            return true;
        }
    }

    /**
     * All four Admob classes must be present; the ADMOB, ADMOB_NEW and ADMOB_R checks all depend
     * on this result.
     */
    public static boolean isAdmobEnabled() {
        boolean enableCore = SdkUtils.isAvailable(FeatureKeys.ADMOB_BASE_CLASS);
        boolean enableAdmob = SdkUtils.isAvailable(FeatureKeys.ADMOB_CLASS);
        boolean enableAdmobCore = SdkUtils.isAvailable(FeatureKeys.ADMOB_CORE_CLASS);
        boolean enableAdmobBind = SdkUtils.isAvailable(FeatureKeys.ADMOB_BIND_CLASS);
        return enableCore && enableAdmob && enableAdmobCore && enableAdmobBind;
    }

    /**
     * The newer Admob variant needs its own class on top of the four base classes.
     */
    public static boolean isAdmobNewEnabled() {
        boolean enableAdmobNew = SdkUtils.isAvailable(FeatureKeys.ADMOB_NEW_CLASS);
        return enableAdmobNew && isAdmobEnabled();
    }

    /**
     * Needs all four Audience Network classes; isFacebookEnabled() adds the main class on top.
     */
    public static boolean isFacebookEnabledCore() {
        boolean enableAudience = SdkUtils.isAvailable(FeatureKeys.FACEBOOK_AUDIENCE_CLASS);
        boolean enableRewarded = SdkUtils.isAvailable(FeatureKeys.FACEBOOK_REWARDED_CLASS);
        boolean enableExtraVideo = SdkUtils.isAvailable(FeatureKeys.FACEBOOK_EXTRA_VIDEO_CLASS);
        boolean enableExtraInterstitial = SdkUtils.isAvailable(FeatureKeys.FACEBOOK_EXTRA_INTERSTITIAL_CLASS);
        return enableAudience && enableRewarded && enableExtraVideo && enableExtraInterstitial;
    }

    /**
     * FacebookRewardAdapter.isReady() requires this, so its ad is not reported ready without these
     * classes.
     */
    public static boolean isFacebookEnabled() {
        boolean enable = SdkUtils.isAvailable(FeatureKeys.FACEBOOK_CLASS);
        return enable && isFacebookEnabledCore();
    }

    /**
     * Vungle also needs its extra class, checked through isVungleExtraEnabled().
     */
    public static boolean isVungleEnabled() {
        boolean enable = SdkUtils.isAvailable(FeatureKeys.VUNGLE_CLASS);
        return enable && isVungleExtraEnabled();
    }

    public static boolean isAdcolonyEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.ADCOLONY_CLASS);
    }

    public static boolean isUnityEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.UNITY_CLASS);
    }

    public static boolean isApplovinEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.APPLOVIN_CLASS) ;
    }

    /**
     * PlayableAds needs both its main class and its extra class; the inner variant checks its own
     * pair.
     */
    public static boolean isPlayableAdsEnabled() {
        boolean enable = SdkUtils.isAvailable(FeatureKeys.PLAYABLEADS_CLASS);
        return enable && SdkUtils.isAvailable(FeatureKeys.PLAYABLEADS_EXTRA_CLASS);
    }

    public static boolean isPlayableAdsInnerEnabled() {
        boolean enable = SdkUtils.isAvailable(FeatureKeys.PLAYABLEADS_INNER_CLASS);
        return enable && SdkUtils.isAvailable(FeatureKeys.PLAYABLEADS_INNER_EXTRA_CLASS);
    }

    public static boolean isChartboostEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.CHARTBOOST_CLASS);
    }

    public static boolean isChartboostNEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.CHARTBOOST_N_CLASS);
    }

    public static boolean isIronSourceEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.IRONSOURCE_CLASS);
    }

    public static boolean isVkEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.VK_CLASS);
    }

    public static boolean isMaioEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.MAIO_CLASS) ;
    }

    public static boolean isNendEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.NEND_CLASS) ;
    }

    public static boolean isVungleExtraEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.VUNGLE_EXTRA_CLASS);
    }

    public static boolean isAmazonEnabled() {
        return SdkUtils.isAvailable(FeatureKeys.AMAZON_CLASS);
    }

    /**
     * Maps an adapter name to its presence check. The _R variants reuse the checks of their base
     * networks, and INNER passes without any class check. adapter must not be null, because equals
     * is called on it; an unknown name returns false.
     */
    public static boolean isAdapterAvailable(String adapter) {
        if(adapter.equals(AdapterNames.ADMOB.getName()) && isAdmobEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.ADMOB_NEW.getName()) && isAdmobNewEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.ADCOLONY.getName()) && isAdcolonyEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.VUNGLE.getName()) && isVungleEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.UNITY.getName()) && isUnityEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.APPLOVIN.getName()) && isApplovinEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.CHARTBOOST.getName()) && isChartboostEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.CHARTBOOST_N.getName()) && isChartboostNEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.PLAYABLEADS.getName()) && isPlayableAdsEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.FACEBOOK.getName()) && isFacebookEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.IRONSOURCE.getName()) && isIronSourceEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.VK.getName()) && isVkEnabled() ) {
            return true;
        }
        if(adapter.equals(AdapterNames.PLAYABLEADS_INNER.getName()) && isPlayableAdsInnerEnabled()) {
            return true;
        }

        if(adapter.equals(AdapterNames.MAIO.getName()) && isMaioEnabled()) {
            return true;
        }
        if(adapter.equals(AdapterNames.NEND.getName()) && isNendEnabled()) {
            return true;
        }
        if(adapter.equals(AdapterNames.INNER.getName())) {
            return true;
        }
        if(adapter.equals(AdapterNames.ADMOB_R.getName()) && isAdmobEnabled()) {
            return true;
        }
        if(adapter.equals(AdapterNames.FACEBOOK_R.getName()) && isFacebookEnabled()) {
            return true;
        }
        if(adapter.equals(AdapterNames.IRONSOURCE_R.getName()) && isIronSourceEnabled()) {
            return true;
        }
        return adapter.equals(AdapterNames.AMAZON.getName()) && isAmazonEnabled();
    }

    public static String getAdapterVersion(Context context, String adapter) {
        // ver starts as "N/A", so an exception anywhere in the try block leaves that result.
        String ver = "N/A";
        // Unavailable adapters return before any SDK class is touched.
        if(!isAdapterAvailable(adapter)) {
            return "N/A";
        }

        try {

            String version = "N/A";
            // The checks are independent ifs rather than else-if, so a later match overwrites an
            // earlier one; APPLOVIN is read twice with the same call.
            if(adapter.equals(AdapterNames.ADMOB.getName()) || adapter.equals(AdapterNames.ADMOB_NEW.getName())
                    || adapter.equals(AdapterNames.ADMOB_R.getName()) ) {
                version = MobileAds.getVersionString();
            }

            if(adapter.equals(AdapterNames.ADCOLONY.getName())) {
                version = AdColony.getSDKVersion();
            }

            if(adapter.equals(AdapterNames.UNITY.getName())) {
                version = UnityAds.getVersion();
            }

            if(adapter.equals(AdapterNames.VUNGLE.getName())) {
                version = readStaticField(FeatureKeys.VUNGLE_VERSION_CLASS, FeatureKeys.VERSION_FIELD);
            }

            if(adapter.equals(AdapterNames.APPLOVIN.getName())) {
                version = readStaticField(FeatureKeys.APPLOVIN_VERSION_CLASS, FeatureKeys.APPLOVIN_VERSION_FIELD);
            }

            if(adapter.equals(AdapterNames.CHARTBOOST.getName())) {
                version = Chartboost.getSDKVersion();
            }

            if(adapter.equals(AdapterNames.CHARTBOOST_N.getName())) {
                version = HeliumSdk.getVersion();
            }

            if(adapter.equals(AdapterNames.PLAYABLEADS.getName()) ) {
                version = readStaticField(FeatureKeys.PLAYABLEADS_VERSION_CLASS, FeatureKeys.VERSION_FIELD);
            }



            // Appends -bid or -nobid depending on the bidding class that FacebookRewardAdapter
            // also needs. Example: a field value "6.0.0" gives "ver. 6.0.0-bid"; an empty field
            // still gives "ver. -bid", because the suffix makes the string non-empty.
            if(adapter.equals(AdapterNames.FACEBOOK.getName()) || adapter.equals(AdapterNames.FACEBOOK_R.getName())) {
                version = readStaticField(FeatureKeys.FACEBOOK_VERSION_CLASS,FeatureKeys.VERSION_FIELD);
                if(SdkUtils.isAvailable( "com.facebook.bidding.FBAdBidRequest" ) ) {
                    version += "-bid";
                }
                else {
                    version += "-nobid";
                }

            }

            if(adapter.equals(AdapterNames.IRONSOURCE.getName()) || adapter.equals(AdapterNames.IRONSOURCE_R.getName())) {
                version = IronSourceUtils.getSDKVersion();
            }

            if(adapter.equals(AdapterNames.VK.getName())) {
                version = readStaticField(FeatureKeys.VK_VERSION_CLASS, "e");
            }

            if(adapter.equals(AdapterNames.PLAYABLEADS_INNER.getName()) ) {
                version = readStaticField(FeatureKeys.PLAYABLEADS_VERSION_CLASS, FeatureKeys.VERSION_FIELD);
            }

            if(adapter.equals(AdapterNames.MAIO.getName()) ) {
                version = MaioAds.getSdkVersion();
            }

            if(adapter.equals(AdapterNames.NEND.getName()) ) {
                // An empty version is turned into "N/A" below.
                version = "";
            }

            if(adapter.equals(AdapterNames.INNER.getName()) ) {
                version = "3008.3";
            }


            if(adapter.equals(AdapterNames.APPLOVIN.getName()) ) {
                version = readStaticField(FeatureKeys.APPLOVIN_VERSION_CLASS, FeatureKeys.APPLOVIN_VERSION_FIELD);
            }

            if(adapter.equals(AdapterNames.AMAZON.getName()) ) {
                version = AdRegistration.getVersion();
            }

            // TextUtils.isEmpty treats null and "" the same way, so a null SDK version also yields
            // "N/A".
            if(!TextUtils.isEmpty(version)) {
                ver = "ver. " + version;
            }else{
                ver = "N/A";
            }

        } catch (Throwable t) {

        }

        return ver;
    }

    /**
     * Reads a static field by reflection after making it accessible; field.get ignores its object
     * argument for static fields. Returns "" when the class or field is missing, access fails, or
     * the value is null (its toString throws and the exception is caught).
     */
    private static String readStaticField(String className, String fieldName) {
        String ver = "";
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            ver = field.get(clazz).toString();
        }
        catch (Throwable t) {
        }
        return ver;

    }

}
