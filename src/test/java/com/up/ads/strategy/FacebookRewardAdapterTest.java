/*
 * Tests the Facebook reward video adapter through AdapterManager.loadAdapter. Before each load,
 * the test takes the first adapter item of the "rewardvideo_rv" placement and overrides its unit
 * id and bidding flag. The shared callback records each outcome as a string in a
 * CopyOnWriteArrayList, which waitFor polls while callbacks may arrive from other threads. The
 * bidding cases use the stub FBAdBidRequest, whose RESPONSES list and sBidPrice are static, so
 * tearDown empties the list and sets the price back to 1.5.
 */
package com.up.ads.strategy;

import com.facebook.bidding.FBAdBidRequest;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.model.AdapterItem;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.strategy.manager.AdapterManager;
import com.up.ads.strategy.manager.RewardCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.up.ads.TestSupport.*;
import static com.up.ads.strategy.ParallelStrategyTest.item;
import static com.up.ads.strategy.ParallelStrategyTest.startWith;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FacebookRewardAdapterTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final RewardCallback<AdapterItem> callback = new RewardCallback<AdapterItem>() {
        public void onLoaded(AdapterItem item) {
            heard.add("loaded " + item.getKey());
        }

        public void onFailed(AdapterItem item, String reason) {
            heard.add("failed " + item.getKey() + ": " + reason);
        }

        public void onBid(AdapterItem item, double price, String payload, String extra) {
            heard.add("bid " + item.getKey());
        }
    };

    @After
    public void tearDown() {
        stop();
        FBAdBidRequest.RESPONSES.clear();
        FBAdBidRequest.sBidPrice = 1.5;
    }

    /**
     * The item is changed in place inside the live config, so each load sees the unit and bidding
     * flag set just before it. The adapter key becomes "facebook_" plus the unit.
     */
    private void load(String unit, boolean bidding) {
        PlacementConfig config = AdapterConfig.getInstance().getConfig("rewardvideo_rv");
        AdapterItem item = config.getAdapters().get(0);
        item.unitId = unit;
        item.useBidding = bidding;
        AdapterManager.getInstance().loadAdapter(app(), config, item, callback);
    }

    private Callable<Boolean> heardSomething() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !heard.isEmpty();
            }
        };
    }

    @Test
    public void plainLoadAndMalformedPlacementIds() throws Exception {
        startWith("\"rewardvideo\": [{\"name\": \"rv\", \"adapters\": [" + item("1_a", 0) + "]}]");
        load("1_a", false);
        waitFor(heardSomething());
        assertEquals("loaded facebook_1_a", heard.get(0));
        assertTrue(AdapterManager.getInstance().getLoadedAdapter("facebook_1_a").isReady());

        heard.clear();
        // An id with no underscore fails with the stub's No fill error, code 1001, which is passed
        // on in the reason text.
        load("no-underscore", false);
        waitFor(heardSomething());
        assertEquals("failed facebook_no-underscore: FacebookRewardAdapter failed with code: 1001 and message: No fill", heard.get(0));

        heard.clear();
        // An empty unit id produces no callback at all. The advance only runs pending looper work
        // before the check.
        load("", false);
        advance(100);
        assertTrue("an empty id is dropped with a log line", heard.isEmpty());
    }

    @Test
    public void biddingGoesToTheAuctionAndLoadsOnlyOnAWin() throws Exception {
        startWith("\"rewardvideo\": [{\"name\": \"rv\", \"adapters\": [" + item("4_a", 0) + "]}]");
        load("4_a", true);
        waitFor(heardSomething());
        assertEquals("loaded facebook_4_a", heard.get(0));
        // At the default price of 1.5 the bid wins, and the first response records that outcome.
        assertEquals("win", FBAdBidRequest.RESPONSES.get(0).getOutcome());

        heard.clear();
        // At 0.5 the bid loses: no callback follows, and nothing is stored under facebook_1_low.
        FBAdBidRequest.sBidPrice = 0.5;
        load("1_low", true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FBAdBidRequest.RESPONSES.size() == 2 && FBAdBidRequest.RESPONSES.get(1).getOutcome() != null;
            }
        });
        assertEquals("loss", FBAdBidRequest.RESPONSES.get(1).getOutcome());
        advance(100);
        assertTrue(heard.isEmpty());
        assertNull(AdapterManager.getInstance().getLoadedAdapter("facebook_1_low"));
    }

    @Test
    public void aChildUnderCoppaGetsNoAdapter() throws Exception {
        startWith("\"rewardvideo\": [{\"name\": \"rv\", \"adapters\": [" + item("5_a", 0) + "]}]");
        // For a child, loadAdapter fails before it returns, with adapter_factory_return_null, so
        // heard is checked without waiting.
        UPAdsSdk.setIsChild(true);
        load("5_a", false);
        assertEquals("failed facebook_5_a: adapter_factory_return_null", heard.get(0));
    }
}
