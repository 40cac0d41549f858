/*
 * Tests UPInterstitialWrapper from load through show, close and the screens that follow, under
 * Robolectric. loaded() creates a wrapper, attaches a listener and a load callback that append to
 * heard, and waits for that placement's load to succeed, so each test starts from a loaded ad. The
 * tests check listener order and server events for a shown interstitial, the reminder activity
 * after close and its once-a-day limit, and the config_missing event for a placement without
 * config. They also check that, for an EU user, the ad waits until the consent screen is accepted.
 */
package com.up.ads.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.ads.InterstitialAd;
import com.up.ads.UPAdsSdk;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.ads.wrapper.activity.UPInterstitialDialogActivity;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.interstitial.UPInterstitialWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.up.ads.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialWrapperTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Only the success string is awaited. On a failed load, "failed <msg>" lands in heard and the
     * wait for "loaded <placement>" is never met.
     */
    private UPInterstitialWrapper loaded(Activity activity, String placement) throws Exception {
        UPInterstitialWrapper wrapper = new UPInterstitialWrapper(activity, placement);
        wrapper.setUpInterstitialAdListener(new UPInterstitialAdListener() {
            public void onClicked() {
                heard.add("clicked");
            }

            public void onClosed() {
                heard.add("closed");
            }

            public void onDisplayed() {
                heard.add("displayed");
            }
        });
        wrapper.load(new UPInterstitialLoadCallback() {
            public void onLoadFailed(String errorMsg) {
                heard.add("failed " + errorMsg);
            }

            // The id reported here is the placement the wrapper was created with, even when the
            // config falls back to default, as level_end shows below.
            public void onLoadSuccessed(String cpPlaceId) {
                heard.add("loaded " + cpPlaceId);
            }
        });
        until(has(heard, "loaded " + placement));
        return wrapper;
    }

    @Test
    public void loadShowAndTheAdsEventsReachTheAppAndTheServer() throws Exception {
        // daily_limit 1 and remind_after_close shape both halves of the test: the first close
        // starts a reminder, and the second ad is over the limit.
        Activity activity = startSdk("{\"config\": {\"interstitial\": [{\"name\": \"default\", \"remind_after_close\": true, \"daily_limit\": 1, "
                + "\"adapters\": [{\"network\": \"facebook\", \"unit_id\": \"123_456\"}]}]}}");
        UPInterstitialWrapper wrapper = loaded(activity, "level_end");
        assertTrue("an unknown placement uses the default one", wrapper.isReady());
        wrapper.show();
        until(has(heard, "displayed"));
        InterstitialAd.lastShown().performClick();
        until(has(heard, "closed"));
        assertEquals("[loaded level_end, displayed, clicked, closed]", heard.toString());
        // With remind_after_close true, the close starts UPInterstitialDialogActivity as the next
        // started activity.
        Intent reminder = shadowOf(app()).getNextStartedActivity();
        assertEquals(UPInterstitialDialogActivity.class.getName(), reminder.getComponent().getClassName());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return events("closed").size() == 1 && events("click").size() == 1;
            }
        });
        // Events carry the placement the app asked for, level_end, not the config name default.
        assertEquals("level_end", events("opened").get(0).getString("placement"));
        assertEquals(1, events("show_ready").size());

        // The next ad is over the daily limit for isReady, but show plays it; it closes without a
        // second reminder on the same day.
        heard.clear();
        // heard was cleared, so this wait sees only the new wrapper's own loaded event.
        UPInterstitialWrapper next = loaded(activity, "level_end");
        assertFalse(next.isReady());
        next.show();
        until(has(heard, "closed"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutAnyConfigTheMissingConfigIsReported() throws Exception {
        // An empty interstitial list leaves no default to fall back to.
        Activity activity = startSdk("{\"config\": {\"interstitial\": []}}");
        UPInterstitialWrapper wrapper = new UPInterstitialWrapper(activity, "level_end");
        assertFalse(wrapper.isReady());
        // config_missing is reported once, asynchronously, and names the requested placement.
        waitFor(eventCount("config_missing", 1));
        assertEquals("level_end", events("config_missing").get(0).getString("placement"));
    }

    @Test
    public void anEuUserAnswersTheConsentScreenBeforeTheAdPlays() throws Exception {
        Activity activity = startSdk("{\"eu\": true}");
        // The SDK must first mark privacy info as needing an answer; the test waits for that
        // before loading.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return com.up.ads.tool.AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(app());
            }
        });
        UPInterstitialWrapper wrapper = loaded(activity, "default");
        wrapper.show();
        // displayed must still be absent after show: the consent activity is started instead.
        advance(10);
        assertFalse(heard.contains("displayed"));
        Intent consent = shadowOf(app()).getNextStartedActivity();
        UPAccessPrivacyInfoNotifyActivity screen = Robolectric.buildActivity(UPAccessPrivacyInfoNotifyActivity.class, consent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        ((Button) ((LinearLayout) content.getChildAt(0)).getChildAt(1)).performClick();
        until(has(heard, "displayed"));
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted, UPAdsSdk.getAccessPrivacyInfoStatus(app()));
    }
}
