package com.up.ads.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.net.callback.AuctionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The one class that talks to the ad service, over HTTP with JSON bodies. Calls run off the main
 * thread and answer on it. The service's base URL is the host app's manifest meta-data named
 * FeatureKeys.META_SERVER_URL; without it every call fails.
 */
public class AuctionClient {

    /**
     * Asks the service for the user's zone: true means foreign.
     */
    public static void request(final AuctionCallback<Boolean> cb) {
        // A null body makes this a GET, and a null context falls back to the SDK's context.
        call(null, "/zone", null, new AuctionCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A missing or non-boolean "foreign" throws here and reaches cb as onFailed.
                    cb.onSuccess(new JSONObject(result).getBoolean("foreign"));
                } catch (Exception e) {
                    cb.onFailed(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                cb.onFailed(e);
            }
        });
    }

    /**
     * Sends a single bid; the answer is "win" or another word.
     */
    public static void sendRequest(Context ctx, String body, String type, String appId, AuctionCallback cb) {
        // A non-null body makes this a POST.
        call(ctx, "/bid?type=" + type + "&app=" + appId, body, cb);
    }

    /**
     * Reports the adapters of an auction; the answer is the JSON array of adapter keys in order.
     */
    public static void requestAuction(String feature, String body, AuctionCallback cb) {
        call(null, "/auction?feature=" + feature, body, cb);
    }

    /**
     * One HTTP call: a GET without a body, else a POST of the JSON body.
     */
    public static void call(final Context ctx, final String path, final String body, final AuctionCallback<String> cb) {
        // Every error, from the URL lookup to the HTTP status, is caught and becomes onFailed, so
        // call itself never throws.
        SdkUtils.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Exception error = null;
                try {
                    result = fetch(getBaseUrl(ctx) + path, body);
                } catch (Exception e) {
                    error = e;
                }
                // Copied into finals because the anonymous Runnable below can only capture
                // effectively final locals.
                final String answer = result;
                final Exception failure = error;
                SdkUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        // Callers that only send (clicks, privacy status) pass null; the request
                        // still goes out.
                        if (cb == null) {
                            return;
                        }
                        if (failure == null) {
                            cb.onSuccess(answer);
                        } else {
                            cb.onFailed(failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * The base URL set in the host app's manifest.
     */
    public static String getBaseUrl(Context ctx) throws Exception {
        Context context = ctx != null ? ctx : UPAdsSdk.getContext();
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        ApplicationInfo info = context.getApplicationContext().getApplicationInfo();
        Bundle meta = info.metaData;
        String url = meta == null ? null : meta.getString(FeatureKeys.META_SERVER_URL);
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("no " + FeatureKeys.META_SERVER_URL + " in the manifest");
        }
        // Only one trailing slash is stripped, because every path starts with "/": a base ending
        // ".../api/" plus "/zone" gives ".../api/zone".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String fetch(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and each read are bounded at 10000 ms apiece.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(EncodingKeys.CHARSET));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status other than 200, other 2xx codes included, counts as failure, and the body
            // is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code + " from " + url);
            }
            return new String(readAll(conn.getInputStream()), EncodingKeys.CHARSET);
        } finally {
            // Runs on errors too, so a failed call leaves no connection open.
            conn.disconnect();
        }
    }

    public static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read with a non-empty buffer returns at least 1 or -1, so "> 0" stops only at end of
            // stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream it was given, even when reading fails.
            in.close();
        }
    }
}
