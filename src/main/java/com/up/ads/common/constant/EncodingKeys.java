package com.up.ads.common.constant;

/**
 * Charset and the keys of values the SDK stores or reports under one fixed name.
 */
public class EncodingKeys {
    public static final String CHARSET = "UTF-8";
    public static final String KEY_SDK_VERSION = "__sdk_ver";
    public static final String KEY_PRIVACY_STATUS = "up_privacy_status";
    /**
     * Same string as FeatureKeys.KEY_REASON.
     */
    public static final String KEY_REASON = "reason";
    public static final String KEY_LOAD_RESULT = "load_result";
}
