package com.up.ads.common.util;

import android.content.Context;

import com.up.ads.constants.FeatureKeys;
import com.up.ads.monitor.AdStatusMonitor;

/**
 * Whether the app is in the foreground, as AdStatusMonitor sees it.
 */
public class SdkManager {
    public static String getState(Context ctx) {
        // Answers "foreground" or "background" from AdStatusMonitor.
        return AdStatusMonitor.isForeground() ? FeatureKeys.REQUIRED_STATE : FeatureKeys.STATE_BACKGROUND;
    }
}
