/*
 * Each accessor opens the same private preferences file through the application context and reads
 * or writes one key. Writes use apply, which returns before the value reaches disk, but later
 * reads in the same process see the new value.
 */
package com.up.ads.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file. Getters answer their default for a null
 * context (before init).
 */
public class PrefStore {
    private static final String FILE = "up_ads_sdk";

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used, so any context passed in reaches the same file.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context ctx, String key) {
        return ctx == null ? false : prefs(ctx).getBoolean(key, false);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        // The setters have no null-context guard: a null context throws a NullPointerException.
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context ctx, String key) {
        return ctx == null ? 0 : prefs(ctx).getInt(key, 0);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static long getLong(Context ctx, String key) {
        return ctx == null ? 0L : prefs(ctx).getLong(key, 0L);
    }

    public static void putLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    public static String getString(Context ctx, String key) {
        return ctx == null ? null : prefs(ctx).getString(key, null);
    }

    public static void putString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static boolean containsKey(Context ctx, String key) {
        // containsKey also lacks the null guard; it tells a stored default, such as false, apart
        // from a key that was never written.
        return prefs(ctx).contains(key);
    }
}
