/*
 * Keeps one Client per account id and lets a Client fetch ABTest configs from the ad service and
 * read them back per placement. init builds the request path, then runs the fetch right away or
 * posts it after a delay. On success the service's disable flag and its configs object are written
 * to preferences under single keys, so every Client reads and overwrites the same stored configs
 * whatever its account. fetchConfig parses that stored JSON again on each call.
 */
package com.up.ads.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.common.util.PrefStore;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.tool.LogHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The ABTest clients, one per account id. The configs they fetch are stored once, shared by all
 * clients.
 */
public class AbtConfigRegistry {
    private static final Map<String, Client> sClients = new HashMap<>();

    /**
     * Synchronized because the map is a plain HashMap; a null account id is a valid key and gets
     * its own Client.
     */
    public static synchronized Client getClient(String accountId) {
        Client client = sClients.get(accountId);
        if (client == null) {
            client = new Client();
            sClients.put(accountId, client);
        }
        return client;
    }

    public static class Client {
        /**
         * Fetches the account's ABTest configs after delaytime milliseconds, or at once when
         * forceRealtime, and stores them with the service's disable answer.
         */
        public void init(final Context context, final String gameAccountId, boolean forceRealtime, int delaytime, String userId,
                         String ext, int aBtestAbility, String[] impressionArray) {
            // A null user id is sent as an empty value, and both ids are URL-encoded so characters
            // such as & cannot split the query.
            final String path = "/abtest?account=" + Uri.encode(gameAccountId) + "&user=" + Uri.encode(userId == null ? "" : userId);
            Runnable fetch = new Runnable() {
                @Override
                public void run() {
                    AuctionClient.call(context, path, null, new AuctionCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject answer = new JSONObject(result);
                                PrefStore.putBoolean(context, UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, answer.optBoolean("disable"));
                                JSONObject configs = answer.optJSONObject("configs");
                                // A missing configs object is stored as {}, replacing older
                                // configs, so fetchConfig then finds a parsable empty object.
                                PrefStore.putString(context, FeatureKeys.KEY_ABT_CONFIGS, configs == null ? "{}" : configs.toString());
                            } catch (Throwable e) {
                                LogHelper.e("ABTest configs unreadable", e);
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {
                            LogHelper.w("ABTest configs not fetched: " + e.getMessage());
                        }
                    });
                }
            };
            // A zero or negative delay, or forceRealtime, runs the fetch on the calling thread
            // with no posting.
            if (forceRealtime || delaytime <= 0) {
                fetch.run();
            } else {
                SdkUtils.postDelayed(fetch, delaytime);
            }
        }

        /**
         * The stored config of the placement, or null.
         */
        public JSONObject fetchConfig(Context context, String placementId) {
            String stored = PrefStore.getString(context, FeatureKeys.KEY_ABT_CONFIGS);
            // Before the first successful fetch nothing is stored, so every placement gets null.
            if (TextUtils.isEmpty(stored)) {
                return null;
            }
            try {
                // A placement absent from the stored object, or whose value is not an object, also
                // gives null through optJSONObject.
                return new JSONObject(stored).optJSONObject(placementId);
            } catch (Throwable e) {
                return null;
            }
        }
    }
}
