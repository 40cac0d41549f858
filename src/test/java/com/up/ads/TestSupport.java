package com.up.ads;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.up.ads.constants.FeatureKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.server.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in ad server on a loopback port with a copy of stubs/adserver.json, points the
 * app's manifest setting at it, and puts the SDK's static state back as a new process has it.
 */
public class TestSupport {
    public static AdServer server;
    public static File dataFile;

    /** SDK classes whose static state lives for the whole process. */
    private static final String[] STATEFUL = {
            "com.up.ads.UPAdsSdk", "com.up.ads.UpBaseSdk", "com.up.ads.core.config.AdapterConfig",
            "com.up.ads.service.AbtConfigRegistry", "com.up.ads.starter.AdsStarter", "com.up.ads.registry.SdkRegistry",
            "com.up.ads.common.util.EventReporter", "com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity",
            "com.up.channel.UpAnalysis", "com.up.ads.monitor.AdStatusMonitor", "com.up.ads.strategy.manager.AdapterManager",
            "com.up.ads.core.strategy.LoadStrategyFactory",
            "com.up.ads.unity.InterstitialManager", "com.up.ads.unity.RewardVideoManager", "com.up.ads.unity.IconAdManager",
            "com.up.ads.unity.PolyProxy", "com.up.ads.debug.DebugLogger",
            "com.facebook.ads.FullScreenAd"};

    public static void start(JSONObject changes) throws Exception {
        // The framework's clock (DateUtils.isToday, say) reads today as the SDK's own clock does.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // State left over from the previous test is cleared first, so it cannot answer lookups
        // meant for this server.
        resetStatics();
        com.up.ads.core.load.LoadConfig.getInstance().update(null);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/adserver.json").toPath()), StandardCharsets.UTF_8));
        merge(data, changes);
        // Each start gets its own temp directory, so change() never edits the checked-in stubs
        // file.
        File dir = Files.createTempDirectory("adserver").toFile();
        dataFile = new File(dir, "adserver.json");
        Files.copy(new File("stubs/icon.png").toPath(), new File(dir, "icon.png").toPath());
        dataFile.deleteOnExit();
        new File(dir, "icon.png").deleteOnExit();
        dir.deleteOnExit();
        writeData(data);
        // Port 0 asks for any free port, so getUrl, not a fixed number, is the address to use.
        server = AdServer.start(0, dataFile);
        Bundle meta = new Bundle();
        meta.putString(FeatureKeys.META_SERVER_URL, server.getUrl());
        // Replaces all metadata, so the server URL is the only manifest setting for this test; set
        // last, it is read by the next init.
        app().getApplicationInfo().metaData = meta;
    }

    /**
     * Calling it twice, or without start, does nothing.
     */
    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Changes the data file: each key of changes replaces or, for objects, merges into the data. */
    public static void change(JSONObject changes) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        merge(data, changes);
        writeData(data);
    }

    private static void writeData(JSONObject data) throws Exception {
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Objects present on both sides merge key by key; anything else, arrays included, replaces the
     * old value. Example: {"abtest":{"disable":true}} merged into {"abtest":{"configs":{...}}}
     * keeps configs and adds disable. Null changes leave the data as it is.
     */
    private static void merge(JSONObject into, JSONObject changes) throws Exception {
        if (changes == null) {
            return;
        }
        for (java.util.Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = changes.get(key);
            if (value instanceof JSONObject && into.optJSONObject(key) != null) {
                merge(into.getJSONObject(key), (JSONObject) value);
            } else {
                into.put(key, value);
            }
        }
    }

    /** What the SDK posted to the server, in order. */
    public static JSONArray received() throws Exception {
        // The server's log of requests; each entry holds a path and a JSON body.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/received").openConnection();
        return new JSONArray(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The params of every received event of that name. */
    public static java.util.List<JSONObject> events(String name) throws Exception {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray all = received();
        for (int i = 0; i < all.length(); i++) {
            JSONObject body = all.getJSONObject(i).getJSONObject("body");
            // Only posts to /event count; other paths, such as /privacy, are skipped.
            if ("/event".equals(all.getJSONObject(i).getString("path")) && name.equals(body.optString("event"))) {
                found.add(body.getJSONObject("params"));
            }
        }
        return found;
    }

    /** The condition that the list holds the item. */
    public static Callable<Boolean> has(final java.util.List<String> list, final String item) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Read on every round of waitFor while callbacks may still add, so callers pass a
                // list that allows that.
                return list.contains(item);
            }
        };
    }

    /** The condition that the server holds exactly count events of the name. */
    public static Callable<Boolean> eventCount(final String name, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return events(name).size() == count;
            }
        };
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time, not of the looper's clock, which idle() does not move.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Runs main-thread tasks already due, so results posted from worker threads land; the
            // sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last run delivers whatever was posted along with the state that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like waitFor, moving the clock on by 100 ms each round, for at most 10 s of real time. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Delayed tasks fall due only when the clock moves; idle alone would never reach them.
            advance(100);
            Thread.sleep(5);
        }
    }

    /** Starts the server with these changes, and the SDK with an Activity once the config is in. */
    public static android.app.Activity startSdk(String changes) throws Exception {
        start(changes == null ? null : new JSONObject(changes));
        // setup() takes the Activity through to resumed, as a real launch would.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // The config arrives in the background; tests begin once at least one placement is known.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !com.up.ads.core.config.AdapterConfig.getInstance().getConfigs().isEmpty();
            }
        });
        return activity;
    }

    /** Moves the clock on, running what falls due on the main looper. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static void resetStatics() throws Exception {
        for (String name : STATEFUL) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Instance fields and synthetic fields are left alone, and TAG is kept even when
                // not final, so logging keeps its tag.
                if (!Modifier.isStatic(mod) || field.getName().equals("TAG") || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections and maps are emptied in place, which also covers final fields that
                // cannot be reassigned.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(mod)) {
                    // Other non-final fields go back to false, 0, 0L, 0.0 or null; float, short,
                    // char and byte keep their value, and final fields that are not collections
                    // are never touched.
                    Class<?> t = field.getType();
                    field.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L
                            : t == double.class ? 0.0 : t.isPrimitive() ? field.get(null) : null);
                }
            }
        }
        // The reset above leaves the flag false, which would mean domestic; the tests take foreign
        // as the default.
        UPAdsSdk.sIsIpForeign = true;
    }
}
