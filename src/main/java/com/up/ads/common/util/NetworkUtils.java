/*
 * Answers wifi, mobile or none for the active connection, and answers none when nothing is
 * connected or the lookup throws.
 */
package com.up.ads.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up.ads.constants.FeatureKeys;

/**
 * The kind of network the device is on.
 */
public class NetworkUtils {
    public static String getNetworkType(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return FeatureKeys.NETWORK_NONE;
            }
            // Any connected type other than wifi counts as mobile.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Throwable e) {
            // A missing permission or a null service ends here as none.
            return FeatureKeys.NETWORK_NONE;
        }
    }
}
