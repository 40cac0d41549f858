/*
 * Sends a one-time register event the first time the singleton is built with a live SDK context; a
 * stored flag keeps later app runs from sending it again.
 */
package com.up.ads.registry;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.common.util.EventReporter;
import com.up.ads.common.util.PrefStore;
import com.up.ads.constants.FeatureKeys;

import java.util.HashMap;

/**
 * Reports the install to the ad service once.
 */
public class SdkRegistry {
    private static SdkRegistry sInstance;

    public static synchronized SdkRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new SdkRegistry();
        }
        return sInstance;
    }

    private SdkRegistry() {
        Context context = UPAdsSdk.getContext();
        if (context != null && !PrefStore.getBoolean(context, FeatureKeys.KEY_REGISTERED)) {
            // The flag is written before the event is sent, so a send that fails or throws is not
            // tried again on a later run.
            PrefStore.putBoolean(context, FeatureKeys.KEY_REGISTERED, true);
            EventReporter.getInstance().setEvent(FeatureKeys.EVENT_REGISTER).setParams(new HashMap<String, String>()).send();
        }
    }
}
