package com.up.ads.tool;

import android.content.Context;

import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.PrefStore;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.service.AccessPrivacyInfoService;

/**
 * The user's privacy choice, stored as the ordinal of UPAccessPrivacyInfoStatusEnum.
 */
public class AccessPrivacyInfoManager {

    /**
     * The order is the stored form: an empty store reads 0, Unkown.
     */
    public enum UPAccessPrivacyInfoStatusEnum {
        /**
         * The stored value is this position, so reordering or inserting constants changes what
         * stored values mean.
         */
        UPAccessPrivacyInfoStatusUnkown,
        UPAccessPrivacyInfoStatusAccepted,
        UPAccessPrivacyInfoStatusDefined;

        /**
         * Out-of-range ordinals such as -1 or 7 read as Unkown instead of throwing.
         */
        public static UPAccessPrivacyInfoStatusEnum valueOf(int ordinal) {
            UPAccessPrivacyInfoStatusEnum[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UPAccessPrivacyInfoStatusUnkown;
        }
    }

    /**
     * Runs the EU check once, when no answer is stored.
     */
    public static void init(Context context) {
        // Tests for presence, not value: a stored false counts as already answered.
        if (!PrefStore.containsKey(context, FeatureKeys.KEY_EU_USER)) {
            // No callback is passed, since only the stored answer matters here.
            AccessPrivacyInfoService.checkEuropeanUnionUser(context, null);
        }
    }

    /**
     * True when the user has not chosen yet and is in the EU.
     */
    public static boolean isPrivacyInfoNeedAsk(Context context) {
        int status = PrefStore.getInt(context, EncodingKeys.KEY_PRIVACY_STATUS);
        return status == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.ordinal()
                && PrefStore.getBoolean(context, FeatureKeys.KEY_EU_USER);
    }
}
