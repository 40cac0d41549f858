/*
 * Tests the parallel LoadStrategy that LoadStrategyFactory builds for a placement: group loading
 * under a slot limit, retries of failing items, the order adapters are picked in, Facebook bid
 * auctions, and limits on when a load may run. startWith adds test placements to a config with
 * preload off, two retries at 1000 and 3000 ms and a 500 ms auction delay, so each load is started
 * by the test itself. Progress shows up in three places: adapters stored in the shared
 * AdapterManager, "load failed" lines counted in ShadowLog, and outcomes on the stub bid
 * responses, whose static state tearDown resets.
 */
package com.up.ads.strategy;

import android.app.Activity;

import com.facebook.ads.RewardedVideoAd;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.Adapter;
import com.up.ads.adapter.RewardVideoAdapter;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.core.strategy.LoadStrategyFactory;
import com.up.ads.monitor.AdStatusMonitor;
import com.up.ads.strategy.manager.AdapterManager;
import com.up.ads.strategy.parallel.LoadStrategy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static com.up.ads.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParallelStrategyTest {
    private static final AdapterManager MANAGER = AdapterManager.getInstance();

    @After
    public void tearDown() {
        stop();
        FBAdBidRequest.RESPONSES.clear();
        FBAdBidRequest.sBidPrice = 1.5;
    }

    /** Starts the SDK on a server whose config has these placements and switches. */
    static void startWith(String config) throws Exception {
        // preload_on_init false keeps init from loading placements by itself, so loads come only
        // from the strategies the test starts.
        start(new JSONObject("{\"config\": {\"preload_on_init\": false, \"load\": {\"max_retry\": 2, "
                + "\"retry_delays\": [1000, 3000], \"auction_delay\": 500}, " + config + "}}"));
        // FBAdBidRequest is not among the classes resetStatics clears, so its responses are
        // emptied here.
        FBAdBidRequest.RESPONSES.clear();
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !AdapterConfig.getInstance().getConfigs().isEmpty();
            }
        });
    }

    /**
     * Builds one Facebook adapter entry with app_id "1". The unit doubles as the placement id that
     * the bid responses report.
     */
    static String item(String unit, int group) {
        return "{\"network\": \"facebook\", \"unit_id\": \"" + unit + "\", \"app_id\": \"1\", \"group\": " + group + "}";
    }

    static Callable<Boolean> loaded(final String... units) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (String unit : units) {
                    // The manager keys Facebook adapters as "facebook_" plus the unit.
                    if (MANAGER.getLoadedAdapter("facebook_" + unit) == null) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    static Callable<Boolean> failures(final String key, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                int n = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    // ShadowLog keeps every log line of the test, so the count is cumulative: 3
                    // for facebook_bad means the first try and both retries.
                    n += item.msg.startsWith(key + " load failed") ? 1 : 0;
                }
                return n == count;
            }
        };
    }

    /**
     * The key is the ad type and the placement name joined by an underscore, so "rewardvideo" and
     * "rv" give "rewardvideo_rv".
     */
    static LoadStrategy<RewardVideoAdapter> strategy(String key) {
        return LoadStrategyFactory.create(AdapterConfig.getInstance().getConfig(key));
    }

    @Test
    public void groupsLoadInParallelAndAFailureFreesSlotsAndRetries() throws Exception {
        // Group 1: bad (not app_placement, so no fill), 1_b; then 1_c alone; then admob, which has no adapter, waits.
        startWith("\"rewardvideo\": [{\"name\": \"rv\", \"max_parallel\": 1, \"adapters\": [" + item("bad", 1) + ", "
                + item("1_b", 1) + ", " + item("1_c", 0) + ", {\"network\": \"admob\", \"unit_id\": \"x\"}]}, "
                + "{\"name\": \"pz\", \"adapters\": [" + item("1_z", 1).replace("}", ", \"priority\": 0}") + ", " + item("1_y", 1) + "]}]");
        LoadStrategy<RewardVideoAdapter> strategy = strategy("rewardvideo_rv");
        strategy.load(app());
        waitFor(loaded("1_b", "1_c"));
        // bad fails once in the first pass. admob_x has no adapter, so it logs no failure.
        assertTrue(failures("facebook_bad", 1).call());
        assertTrue(failures("admob_x", 0).call());
        // getLoadedAdapterIds holds network names, here "facebook".
        assertTrue(strategy.getLoadedAdapterIds().contains("facebook"));

        // Advancing by each retry delay in turn, 1000 ms and then 3000 ms, brings the second and
        // third failures. A further 10000 ms brings no fourth failure, because max_retry 2 allows
        // only two retries after the first try.
        advance(1000);
        waitFor(failures("facebook_bad", 2));
        advance(3000);
        waitFor(failures("facebook_bad", 3));
        advance(10000);
        Thread.sleep(100);
        advance(10);
        assertTrue("retries stop at max_retry", failures("facebook_bad", 3).call());

        // With no network named, 1_b comes first with selection source 3. Asking by "facebook"
        // returns the same adapter, now with source 2.
        Adapter first = strategy.getAdapter(app(), null, false);
        assertEquals("facebook_1_b", first.getAdapterInfo().getKey());
        assertEquals(3, first.getSelectionSource());
        assertSame(first, strategy.getAdapter(app(), "facebook", false));
        assertEquals(2, first.getSelectionSource());
        // Once 1_b is released, the next request with no network named gets 1_c.
        strategy.releaseAdapter((RewardVideoAdapter) first, "facebook");
        advance(10);
        assertEquals("facebook_1_c", strategy.getAdapter(app(), null, false).getAdapterInfo().getKey());

        // A priority 0 item leaves its group, so the group's other item loads beside it.
        strategy("rewardvideo_pz").load(app());
        waitFor(loaded("1_z", "1_y"));
    }

    @Test
    public void aBidFromTheFloorUpWinsAndIsShownAndOneUnderItLosesToAReadyEntry() throws Exception {
        // The warm placement loads 2_c alone, so a ready 2_c already exists when the rv placement
        // holds its auction.
        startWith("\"auction\": true, \"bidding\": true, \"rewardvideo\": [{\"name\": \"warm\", \"adapters\": [" + item("2_c", 0)
                + "]}, {\"name\": \"rv\", \"max_parallel\": 2, \"adapters\": [" + item("2_b", 0) + ", " + item("2_c", 0) + "]}]");
        // Cold start: the only bid, over the floor (1.0), comes first in its auction and loads from it.
        strategy("rewardvideo_warm").load(app());
        until(loaded("2_c"));
        assertEquals("win", FBAdBidRequest.RESPONSES.get(0).getOutcome());

        // Bids under the floor: 2_b is left out of its answer, which holds the ready 2_c, so it loses.
        FBAdBidRequest.RESPONSES.clear();
        FBAdBidRequest.sBidPrice = 0.5;
        LoadStrategy<RewardVideoAdapter> strategy = strategy("rewardvideo_rv");
        strategy.load(app());
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (FBAdBidResponse response : FBAdBidRequest.RESPONSES) {
                    if (response.getOutcome() == null) {
                        return false;
                    }
                }
                return FBAdBidRequest.RESPONSES.size() == 2;
            }
        });
        for (FBAdBidResponse response : FBAdBidRequest.RESPONSES) {
            // Only the response for 2_c may win; every other response must lose.
            assertEquals(response.getPlacementId().equals("2_c") ? "win" : "loss", response.getOutcome());
        }
        assertNull(MANAGER.getLoadedAdapter("facebook_2_b"));
        Adapter chosen = strategy.getAdapter(app(), null, false);
        assertEquals("facebook_2_c", chosen.getAdapterInfo().getKey());
        // The adapter picked after the auction reports selection source 4.
        assertEquals(4, chosen.getSelectionSource());
        chosen.show();
        // show reaches the stub RewardedVideoAd, whose lastShown records the placement id.
        assertEquals("2_c", RewardedVideoAd.lastShown().getPlacementId());
    }

    /**
     * A state_restricted interstitial loads nothing until it is loaded with a started Activity. A
     * reward placement that is loaded, removed and loaded again straight away gets nothing the
     * second time.
     */
    @Test
    public void stateRestrictedPlacementsWaitForTheForegroundAndRewardLoadsOnceAMinute() throws Exception {
        startWith("\"interstitial\": [{\"name\": \"st\", \"state_restricted\": true, \"adapters\": [" + item("1_s", 0) + "]}], "
                + "\"rewardvideo\": [{\"name\": \"rv\", \"adapters\": [" + item("1_r", 0) + "]}]");
        AdStatusMonitor.init(app());
        LoadStrategy<?> restricted = strategy("interstitial_st");
        restricted.load(app());
        advance(100);
        // The real sleep between the two looper advances gives background threads time to finish
        // any load before the check.
        Thread.sleep(200);
        advance(100);
        assertNull(MANAGER.getLoadedAdapter("facebook_1_s"));
        Activity activity = Robolectric.buildActivity(Activity.class).create().start().get();
        // This second load is passed a started Activity, and that is what lets the restricted
        // placement load.
        restricted.load(activity);
        waitFor(loaded("1_s"));

        LoadStrategy<RewardVideoAdapter> reward = strategy("rewardvideo_rv");
        reward.load(app());
        waitFor(loaded("1_r"));
        // With 1_r removed from the manager, the next load a few hundred milliseconds later brings
        // nothing back.
        MANAGER.removeAdapter("facebook_1_r");
        reward.load(app());
        advance(100);
        Thread.sleep(200);
        advance(100);
        assertNull(MANAGER.getLoadedAdapter("facebook_1_r"));
    }
}
