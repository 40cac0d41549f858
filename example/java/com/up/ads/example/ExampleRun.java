/*
 * Starts a local ad server from stubs/adserver.json and points the SDK at it through the
 * application's manifest meta-data. It then drives ExampleActivity through creation, an
 * interstitial show and a reward video show, advancing the paused main looper between steps. At
 * the end it fetches the server's /received list and prints each request it holds.
 */
package com.up.ads.example;

import android.os.Bundle;
import android.os.Looper;

import com.up.ads.constants.FeatureKeys;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stub.server.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server, then prints what the
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Advances the main looper in 100 ms steps and sleeps 10 ms of real time in each so background
     * threads can deliver; runFor(12000) makes 120 steps, about 1.2 s of wall time.
     */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 is passed, so the URL is always read back from the server rather than built here.
        AdServer server = AdServer.start(0, new File("stubs/adserver.json"));
        try {
            ExampleActivity.print("ad server at " + server.getUrl());
            Bundle meta = new Bundle();
            meta.putString(FeatureKeys.META_SERVER_URL, server.getUrl());
            // The meta-data must be in place before the activity is built, because setup runs
            // onCreate and the SDK starts there.
            RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;

            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Twelve simulated seconds give the loads started in onCreate time to finish before
            // the first show.
            runFor(12000);
            activity.showInterstitial();
            runFor(4000);
            activity.showRewardVideo();
            runFor(4000);

            // /received answers a JSON array of objects, each with a path and a JSON body.
            JSONArray received = new JSONArray(new String(new URL(server.getUrl() + "/received").openStream().readAllBytes(),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < received.length(); i++) {
                ExampleActivity.print("server received " + received.getJSONObject(i).getString("path") + " "
                        + received.getJSONObject(i).getJSONObject("body").toString(2).replace("\n", " "));
            }
        } finally {
            // Stops the server even when a step above throws.
            server.stop();
        }
    }
}
