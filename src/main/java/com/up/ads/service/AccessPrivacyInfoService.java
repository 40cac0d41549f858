/*
 * Wraps the ad-service calls about privacy: the EU check, which stores the service's eu flag in
 * preferences, a setup step handed to AccessPrivacyInfoManager, and a one-way post of the user's
 * status.
 */
package com.up.ads.service;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.common.util.PrefStore;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;

import org.json.JSONObject;

/**
 * Asks the ad service whether the user is in the EU, and tells it the user's privacy choice.
 */
public class AccessPrivacyInfoService {

    /**
     * Asks the service and stores its answer; when it cannot answer, the stored answer is given.
     */
    public static void checkEuropeanUnionUser(final Context context, final UPAdsSdk.UPEuropeanUnionUserCheckCallBack callback) {
        AuctionClient.call(context, "/eu", null, new AuctionCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A body without a boolean eu field throws here and goes to onFailed, so the
                    // caller still gets the stored answer.
                    boolean eu = new JSONObject(result).getBoolean("eu");
                    PrefStore.putBoolean(context, FeatureKeys.KEY_EU_USER, eu);
                    answer(eu);
                } catch (Exception e) {
                    onFailed(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                LogHelper.w("EU check failed: " + e.getMessage());
                // The callback is answered on failure as well as success, from whatever value is
                // stored.
                answer(PrefStore.getBoolean(context, FeatureKeys.KEY_EU_USER));
            }

            private void answer(boolean eu) {
                // A null callback, as AccessPrivacyInfoManager.init passes, only stores the
                // answer.
                if (callback != null) {
                    callback.isEuropeanUnionUser(eu);
                }
            }
        });
    }

    public static void initPrivacyInfo(Context context) {
        AccessPrivacyInfoManager.init(context);
    }

    public static void saveStatus(Context context, int status) {
        try {
            JSONObject body = new JSONObject();
            body.put("status", status);
            // With no callback, neither success nor failure of this post is reported back.
            AuctionClient.call(context, "/privacy", body.toString(), null);
        } catch (Throwable e) {
            LogHelper.e("privacy status not sent", e);
        }
    }
}
