/*
 * Tests RewardVideoWrapper's load, show, reward and close reporting with facebook rewarded-video
 * adapters, whose shown ads end after AdTiming.VIDEO_LENGTH_MS. wrapper() starts the SDK with a
 * reward config built from each test's extra keys, fresh unit ids and an A/B test entry for
 * rv_abt. It also attaches a listener that records each callback in heard; load() then waits for
 * the loaded callback. The tests cover a rewarded watch and its server events, readiness while one
 * of two loaded units plays, min_watch_time, the rv_abt rule, show_ad false, and a show ignored
 * shortly after an earlier one.
 */
package com.up.ads.wrapper.video;

import android.app.Activity;

import com.facebook.ads.RewardedVideoAd;
import com.up.ads.strategy.manager.AdapterManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.up.ads.TestSupport.*;
import static org.junit.Assert.*;

/**
 * RewardVideoWrapper's constructor is protected: this test stands in its package, as the Unity
 * manager does through a subclass.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoWrapperTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        stop();
    }

    /**
     * This is static so unit ids keep rising across tests in this class. It holds the last id
     * used, so the newest unit is 123_<sUnit>.
     */
    private static int sUnit;

    private RewardVideoWrapper wrapper(String rewardConfig) throws Exception {
        return wrapper(rewardConfig, 1);
    }

    /** Each test's ads have units of their own, so that a load still in flight from another test cannot count. */
    private RewardVideoWrapper wrapper(String rewardConfig, int units) throws Exception {
        StringBuilder adapters = new StringBuilder();
        for (int i = 0; i < units; i++) {
            // With units 2 and sUnit 4 on entry, this appends units 123_5 and 123_6, comma
            // separated, and leaves sUnit at 6.
            adapters.append(i == 0 ? "" : ", ").append("{\"network\": \"facebook\", \"unit_id\": \"123_").append(++sUnit).append("\"}");
        }
        // rewardConfig is spliced in just before "adapters", so each caller's text ends with a
        // comma. The abtest entry gives rv_abt abt_click 1.
        Activity activity = startSdk("{\"abtest\": {\"configs\": {\"rv_abt\": {\"abt_click\": 1}}}, \"config\": {\"preload_on_init\": false, \"rewardvideo\": [{\"name\": \"default\", "
                + rewardConfig + " \"adapters\": [" + adapters + "]}]}}");
        RewardVideoWrapper wrapper = new RewardVideoWrapper(activity);
        wrapper.setUpVideoAdListener(new UPRewardVideoAdListener() {
            public void onVideoAdClicked() {
                heard.add("clicked");
            }

            public void onVideoAdClosed() {
                heard.add("closed");
            }

            public void onVideoAdDisplayed() {
                heard.add("displayed");
            }

            public void onVideoAdReward() {
                heard.add("reward");
            }

            public void onVideoAdDontReward(String msg) {
                heard.add("no reward");
            }
        });
        return wrapper;
    }

    private void load(RewardVideoWrapper wrapper) throws Exception {
        wrapper.load(new UPRewardVideoLoadCallback() {
            public void onLoadFailed() {
                heard.add("failed");
            }

            public void onLoadSuccessed() {
                heard.add("loaded");
            }
        });
        until(has(heard, "loaded"));
    }

    @Test
    public void aWatchedVideoIsRewardedAndReported() throws Exception {
        RewardVideoWrapper wrapper = wrapper("\"min_watch_time\": 0,");
        load(wrapper);
        assertTrue(wrapper.isReady());
        // An empty placement shows nothing: after 10 ms of advanced time, heard still holds only
        // loaded.
        wrapper.show("");
        advance(10);
        assertEquals("[loaded]", heard.toString());
        wrapper.show("rv_main");
        until(has(heard, "displayed"));
        RewardedVideoAd.lastShown().performClick();
        until(has(heard, "closed"));
        assertEquals("[loaded, displayed, clicked, reward, closed]", heard.toString());
        waitFor(eventCount("closed", 1));
        // The reward event carries the placement passed to show as cp_placement.
        assertEquals("rv_main", events("reward").get(0).getString("cp_placement"));
        assertEquals(1, events("clicked").size());
    }

    @Test
    public void aReadinessCheckDuringPlayLeavesTheNextAdReady() throws Exception {
        // With max_parallel 2 and two units, the wait below needs both adapters loaded, named
        // facebook_123_ plus the last two ids assigned.
        RewardVideoWrapper wrapper = wrapper("\"min_watch_time\": 0, \"max_parallel\": 2,", 2);
        load(wrapper);
        until(new Callable<Boolean>() {
            public Boolean call() {
                AdapterManager manager = AdapterManager.getInstance();
                return manager.getLoadedAdapter("facebook_123_" + sUnit) != null && manager.getLoadedAdapter("facebook_123_" + (sUnit - 1)) != null;
            }
        });
        wrapper.show("rv_main");
        until(has(heard, "displayed"));
        // isReady must be true both during play and after close, because the second loaded unit
        // stays available.
        assertTrue(wrapper.isReady());
        until(has(heard, "closed"));
        assertTrue(wrapper.isReady());
    }

    @Test
    public void aVideoClosedBeforeTheMinimumWatchTimeIsNotRewarded() throws Exception {
        // min_watch_time 5 is not reached by the time the ad ends and closes, so the listener
        // hears no reward.
        RewardVideoWrapper wrapper = wrapper("\"min_watch_time\": 5,");
        load(wrapper);
        wrapper.show("rv_main");
        until(has(heard, "closed"));
        assertEquals("[loaded, displayed, no reward, closed]", heard.toString());
    }

    @Test
    public void abTestRewardsOnlyAClick() throws Exception {
        RewardVideoWrapper wrapper = wrapper("\"min_watch_time\": 0,");
        load(wrapper);
        // rv_abt has abt_click 1. Without a click, the ad ends unrewarded even though
        // min_watch_time is 0.
        wrapper.show("rv_abt");
        until(has(heard, "closed"));
        assertEquals("[loaded, displayed, no reward, closed]", heard.toString());
    }

    @Test
    public void withShowAdOffTheRewardComesWithoutAVideo() throws Exception {
        // With show_ad false no load is needed: isReady is true at once, and show delivers reward
        // and close. No rewarded ad may be recorded as shown.
        RewardVideoWrapper wrapper = wrapper("\"show_ad\": false,");
        assertTrue(wrapper.isReady());
        wrapper.show("rv_main");
        advance(10);
        assertEquals("[reward, closed]", heard.toString());
        assertNull(RewardedVideoAd.lastShown());
    }

    @Test
    public void aSecondTapInsideFifteenSecondsIsIgnored() throws Exception {
        RewardVideoWrapper wrapper = wrapper("\"min_watch_time\": 0,");
        // The first show comes before any load. The second, right after loading, falls inside the
        // fifteen seconds and is ignored, so heard stays [loaded].
        wrapper.show("rv_main");
        load(wrapper);
        wrapper.show("rv_main");
        advance(100);
        assertEquals("[loaded]", heard.toString());
    }
}
