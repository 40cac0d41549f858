/*
 * Tests UPBannerAd against a one-placement banner config built by placement() with a trigger delay
 * of 0. Listener callbacks go into heard, and the tests also read server events and DebugLogger
 * output. The tests check four things: of two facebook adapters, the one that loads is shown and
 * reported; the failing one is retried a bounded number of times; a banner created before its
 * placement exists waits for a config change; and a placement that requires network waits for a
 * connectivity broadcast. tearDown stops the SDK and clears the debug writer, so one test's
 * StringWriter gets no later log lines.
 */
package com.up.ads.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.debug.DebugLogger;
import com.up.ads.wrapper.banner.UPBannerAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.up.ads.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        stop();
        DebugLogger.setWriter(null);
    }

    private UPBannerAd banner(Activity activity, String placement) {
        UPBannerAd banner = new UPBannerAd(activity, placement);
        banner.setUpBannerAdListener(new UPBannerAdListener() {
            public void onClicked() {
                heard.add("clicked");
            }

            public void onDisplayed() {
                heard.add("displayed");
            }
        });
        return banner;
    }

    /**
     * Counts occurrences of "Banner load failed" in the log. split with limit -1 keeps trailing
     * empty pieces, so n occurrences always give n+1 pieces, even when the text ends with the
     * phrase. For example, "x Banner load failed y Banner load failed" splits into 3 pieces, a
     * count of 2.
     */
    private static Callable<Boolean> failures(final StringWriter log, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return log.toString().split("Banner load failed", -1).length - 1 == count;
            }
        };
    }

    private static String placement(String adapters) {
        // The adapters text is spliced in unescaped, so callers pass valid JSON objects separated
        // by commas.
        return "{\"config\": {\"banner\": [{\"name\": \"main\", \"trigger\": {\"delay\": 0}, \"adapters\": [" + adapters + "]}]}}";
    }

    @Test
    public void theBestLoadedAdapterShowsAndAFailedOneRetries() throws Exception {
        // The first adapter's unit id is empty, which the facebook AdView answers with error 1001
        // "No fill". The second, 1_b, fills.
        Activity activity = startSdk(placement("{\"network\": \"facebook\", \"unit_id\": \"\"}, {\"network\": \"facebook\", \"unit_id\": \"1_b\"}"));
        StringWriter log = new StringWriter();
        DebugLogger.setWriter(log);
        UPBannerAd banner = banner(activity, "main");
        ViewGroup view = (ViewGroup) banner.getBannerView();
        until(has(heard, "displayed"));
        assertEquals(View.VISIBLE, view.getVisibility());
        // The banner view's first child is the AdView of the adapter that loaded, identified by
        // its placement id.
        assertEquals("1_b", ((com.facebook.ads.AdView) view.getChildAt(0)).getPlacementId());
        view.getChildAt(0).performClick();
        assertEquals("[displayed, clicked]", heard.toString());
        // Server events are polled. Exactly one show and one click means neither was sent twice.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return events("show").size() == 1 && events("click").size() == 1;
            }
        });
        assertEquals("1_b", events("click").get(0).getString("ad_name"));

        // The empty unit fails, is retried after 1 s and 3 s (max_retry 2), and then stops.
        until(failures(log, 3));
        // Twenty more seconds of advanced time, with short real sleeps between steps, give any
        // further retry the chance to run. The failure count must still be three.
        for (int i = 0; i < 20; i++) {
            advance(1000);
            Thread.sleep(10);
        }
        assertTrue(failures(log, 3).call());
        banner.destroy();
    }

    @Test
    public void aBannerWaitsForItsConfig() throws Exception {
        // Renaming the placement to "other" leaves "main" absent from the first config.
        start(new JSONObject(placement("{\"network\": \"facebook\", \"unit_id\": \"1_b\"}").replace("main", "other")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        UPBannerAd banner = banner(activity, "main");
        // Without its config, the banner view is created but kept GONE.
        assertEquals(View.GONE, banner.getBannerView().getVisibility());
        // Missing at creation and in the first config; each later config change looks it up once.
        waitFor(eventCount("no_config", 2));
        // initCore with an unchanged config still causes exactly one more no_config lookup, for
        // three in all.
        AdapterConfig.getInstance().initCore();
        waitFor(eventCount("no_config", 3));
        // Once "main" exists in the changed config, the next initCore lets the banner load and
        // display.
        change(new JSONObject(placement("{\"network\": \"facebook\", \"unit_id\": \"1_b\"}")));
        AdapterConfig.getInstance().initCore();
        until(has(heard, "displayed"));
        // The real 200 ms pause gives any late no_config event time to appear. The count must stay
        // at three, so a found config is not reported missing again.
        Thread.sleep(200);
        assertEquals(3, events("no_config").size());
    }

    @Test
    public void withoutNetworkTheLoadWaitsForIt() throws Exception {
        // requires_network is inserted just before trigger in the placement JSON.
        Activity activity = startSdk(placement("{\"network\": \"facebook\", \"unit_id\": \"1_b\"}").replace("\"trigger\"", "\"requires_network\": true, \"trigger\""));
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        banner(activity, "main");
        // With the active network DISCONNECTED, a second of advanced time must pass with no
        // callback.
        advance(1000);
        assertTrue(heard.isEmpty());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connected state is announced with a CONNECTIVITY_ACTION broadcast before the test
        // waits for display.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(has(heard, "displayed"));
    }
}
