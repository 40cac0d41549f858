package com.up.channel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the analytics SDK this SDK ships beside (not the real SDK): a small working
 * replacement that keeps one open id per install, the customer id and the privacy switch.
 */
public final class UpAnalysis {
    private static final String PREFS_NAME = "up_channel";
    private static final String KEY_OPEN_ID = "open_id";

    private static volatile String sCustomerId;
    private static volatile boolean sPrivacyAccessDisabled;

    private UpAnalysis() {
    }

    /**
     * Returns the install's open id: a random UUID made on the first call and kept in
     * SharedPreferences after that. Returns null for a null context.
     */
    public static synchronized String getOpenId(Context ctx) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_OPEN_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_OPEN_ID, id).commit();
        }
        return id;
    }

    public static void setCustomerId(String customerId) {
        sCustomerId = customerId;
    }

    public static String getCustomerId() {
        return sCustomerId;
    }

    public static void disableAccessPrivacyInformation() {
        sPrivacyAccessDisabled = true;
    }

    public static boolean isAccessPrivacyInformationDisabled() {
        return sPrivacyAccessDisabled;
    }
}
