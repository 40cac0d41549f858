package com.up.ads.tool;

import android.util.Log;

import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.core.config.AdapterConfig;

/**
 * The SDK's log. cpLog lines are for the app's developer and print when UPAdsSdk is debuggable;
 * the others print when the base SDK is debuggable or the config's log switch is on.
 */
public class LogHelper {
    /**
     * Public and mutable: setTAG changes the tag of every later line.
     */
    public static String TAG = "AdsSdk";

    public static void setTAG(String tag) {
        TAG = tag;
    }

    /**
     * The cp lines ignore the config's log switch and follow only UPAdsSdk.isDebuggable.
     */
    public static void cpLogI(String msg) {
        if (UPAdsSdk.isDebuggable()) {
            Log.i(TAG, msg);
        }
    }

    public static void cpLogW(String msg) {
        if (UPAdsSdk.isDebuggable()) {
            Log.w(TAG, msg);
        }
    }

    public static void cpLogE(String msg) {
        if (UPAdsSdk.isDebuggable()) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Checked on every call, so flipping the config's switch takes effect on the next line.
     */
    private static boolean enabled() {
        return UpBaseSdk.isDebuggable() || AdapterConfig.getInstance().isLogEnabled();
    }

    public static void i(String msg) {
        if (enabled()) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (enabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (enabled()) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (enabled()) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable t) {
        if (enabled()) {
            Log.e(TAG, msg, t);
        }
    }
}
