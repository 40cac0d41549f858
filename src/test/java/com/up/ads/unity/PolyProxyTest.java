/*
 * Drives the Unity-facing PolyProxy static API end to end under Robolectric. Each callback is
 * recorded as "type/placeId" and the tests assert the exact sequences heard. startGame builds an
 * activity, initialises PolyProxy with the recording callback, and waits until AdapterConfig holds
 * at least one config before any ad call is made. The tests cover interstitial events held back
 * while the app is paused, reward videos tagged with the placement later passed to show, and icon
 * ads placed in their own window and removed again. tearDown calls stop after every test.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.ads.InterstitialAd;
import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.debug.DebugLogger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.up.ads.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PolyProxyTest {
    /**
     * A CopyOnWriteArrayList lets the test thread read and poll the list while callbacks append to
     * it. Its toString gives the bracketed, comma-separated form the assertions compare against.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final EventCallback callback = new EventCallback() {
        public void onEvent(String type, String action, String placeId) {
            // Only type and placeId are kept and action is dropped, so two events that differ only
            // in action look the same. A null placeId prints as "null", as in
            // reward_load_succeeded/null.
            heard.add(type + "/" + placeId);
        }
    };

    @After
    public void tearDown() {
        stop();
    }

    private Activity startGame(String changes) throws Exception {
        // A null changes string passes null to start. Otherwise the text is parsed first, and
        // malformed JSON throws JSONException here.
        start(changes == null ? null : new JSONObject(changes));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolyProxy.init(activity, callback);
        // Waiting for a non-empty config list keeps the first load from running before any config
        // is present.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !AdapterConfig.getInstance().getConfigs().isEmpty();
            }
        });
        // This confirms that init marked the game as Unity before any ad call.
        assertTrue(PolyProxy.isUnityGame());
        return activity;
    }

    @Test
    public void interstitialEventsAreQueuedWhileTheAppIsPaused() throws Exception {
        startGame(null);
        // An empty placement id fails at once: the failure is already in heard when the call
        // returns, with nothing after the slash.
        PolyProxy.loadInterstitial("");
        assertEquals("[interstitial_load_failed/]", heard.toString());
        heard.clear();
        PolyProxy.loadInterstitial("lvl");
        until(has(heard, "interstitial_load_succeeded/lvl"));
        assertTrue(PolyProxy.isInterstitialReady("lvl"));
        PolyProxy.showInterstitial("lvl");
        until(has(heard, "interstitial_displayed/lvl"));

        // While paused, the click must not reach the callback, even after 3100 ms of advanced time
        // and a real 100 ms sleep. That is past the 2000 ms VIDEO_LENGTH_MS, after which a shown
        // ad ends. After resume, clicked and then closed must arrive in that order.
        UPAdsSdk.onApplicationPause();
        InterstitialAd.lastShown().performClick();
        advance(3000);
        Thread.sleep(100);
        advance(100);
        assertFalse(heard.contains("clicked/lvl"));
        UPAdsSdk.onApplicationResume();
        until(has(heard, "closed/lvl"));
        // interstitial_will_show is checked only in this full list; the earlier wait was for
        // displayed, which comes after it.
        assertEquals("[interstitial_load_succeeded/lvl, interstitial_will_show/lvl, interstitial_displayed/lvl, "
                + "clicked/lvl, closed/lvl]", heard.toString());
    }

    @Test
    public void rewardVideoCarriesTheShownPlacementAndReportsReachTheDebugLog() throws Exception {
        startGame("{\"config\": {\"rewardvideo\": [{\"name\": \"default\", \"min_watch_time\": 0, "
                + "\"adapters\": [{\"network\": \"facebook\", \"unit_id\": \"123_789\"}]}]}}");
        PolyProxy.loadRewardVideo();
        // loadRewardVideo takes no placement, so the load event carries a null placeId. The
        // placement appears only once showRewardVideo names it.
        until(has(heard, "reward_load_succeeded/null"));
        assertTrue(PolyProxy.isRewardReady());
        PolyProxy.showRewardVideo("rv_main");
        until(has(heard, "reward_closed/rv_main"));
        assertEquals("[reward_load_succeeded/null, reward_will_show/rv_main, reward_displayed/rv_main, "
                + "reward_given/rv_main, reward_closed/rv_main]", heard.toString());

        // The writer is set after the ad closed, so the log starts with the given report. Both
        // lines carry rv_main, the placement last shown, even though the report calls pass none.
        StringWriter log = new StringWriter();
        DebugLogger.setWriter(log);
        PolyProxy.reportRewardGiven("given in game");
        PolyProxy.reportRewardClose("closed in game");
        assertTrue(log.toString().startsWith("logRewardGiven|rv_main|"));
        assertTrue(log.toString().contains("logRewardClose|rv_main|"));
    }

    @Test
    public void iconAdsOpenInTheirOwnWindow() throws Exception {
        Activity activity = startGame(null);
        PolyProxy.loadIcon(10, 20, 50, 50, 30, "icon1");
        until(has(heard, "icon_displayed/icon1"));
        assertEquals("[icon_loaded/icon1, icon_displayed/icon1]", heard.toString());
        // The icon is the view most recently added to the activity's window manager. Its width
        // must be 50 dp times the display density, within 1 px.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        View icon = windows.getViews().get(windows.getViews().size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(50 * activity.getResources().getDisplayMetrics().density, params.width, 1);
        ((ViewGroup) icon).getChildAt(0).performClick();
        assertTrue(heard.contains("icon_clicked/icon1"));

        // Removal is checked only after 10 ms of advanced time, not on return from removeIcon.
        PolyProxy.removeIcon("icon1");
        advance(10);
        assertFalse(windows.getViews().contains(icon));

        // Without the server's address every call fails.
        app().getApplicationInfo().metaData = new android.os.Bundle();
        PolyProxy.loadIcon(10, 20, 50, 50, 30, "icon2");
        until(has(heard, "icon_load_failed/icon2"));
        // Removing an icon that is not in the window, again or after a failed load, leaves it be.
        PolyProxy.removeIcon("icon1");
        PolyProxy.removeIcon("icon2");
        // No assertion follows: these removals need only to complete without throwing.
        advance(10);
    }
}
