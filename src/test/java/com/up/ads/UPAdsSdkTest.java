/*
 * Drives UPAdsSdk end to end under Robolectric against the stub ad server that TestSupport starts,
 * checking the zone choice, the config fetch, ABTest configs, COPPA age state, privacy consent and
 * ids. Each test starts the server, calls init, then polls with waitFor until background work
 * lands, and then reads either the SDK's static state or what the server received. Calling
 * resetStatics in the middle of a test stands in for a fresh process while shared preferences
 * survive, which is how the tests check that a stored zone, config or choice carries over.
 * tearDown stops the server, so each test gets its own server and data file.
 */
package com.up.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.up.ads.common.util.PrefStore;
import com.up.ads.core.config.AdapterConfig;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.version.AdapterVersions;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.channel.UpAnalysis;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static com.up.ads.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UPAdsSdkTest {

    /**
     * The server is stopped here so that a failed assertion still frees it. Static SDK state is
     * not reset here: start does that at the beginning of the next test.
     */
    @After
    public void tearDown() {
        stop();
    }

    /**
     * The config fetch counts as finished once the placement key "interstitial_default" resolves,
     * so this condition relies on the stub data defining that placement.
     */
    private static Callable<Boolean> configLoaded() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return AdapterConfig.getInstance().getConfig("interstitial_default") != null;
            }
        };
    }

    /**
     * An explicit Domestic zone needs no lookup. A second init after resetStatics, this time with
     * Auto, must take the zone stored by the first init rather than ask the server.
     */
    @Test
    public void initWithZoneStoresItAndFetchesTheConfig() throws Exception {
        start(null);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneDomestic);
        // isInited is already true when init returns, unlike the Auto case in the next test,
        // because no lookup is pending.
        assertTrue(UPAdsSdk.isInited());
        assertFalse(UPAdsSdk.sIsIpForeign);
        assertSame(activity, UPAdsSdk.getContext());
        waitFor(configLoaded());
        // These flags come from the fetched config, so they are read only after waitFor.
        assertTrue(AdapterConfig.getInstance().mCoppaEnabled);
        assertTrue(AdapterConfig.getInstance().mFacebookEnabled);
        assertTrue(UPAdsSdk.isLogOpened());

        // The next start reuses the stored zone and config; the registry reports the install once.
        resetStatics();
        // resetStatics sets sIsIpForeign back to true, so the false read right after this init
        // shows that the Domestic zone came back from storage.
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        assertFalse(UPAdsSdk.sIsIpForeign);
        // This is read straight after init, without waiting, so the flag comes from the config
        // kept by the first start.
        assertTrue(AdapterConfig.getInstance().mRegistryEnabled);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both parts must hold: exactly one register event and no coppa event among the
                // server's received posts.
                return events("register").size() == 1 && events("coppa").isEmpty();
            }
        });
        JSONObject params = events("register").get(0);
        // The register params carry the SDK version string and the zone name as the server
        // received them.
        assertEquals("3008", params.getString("__sdk_ver"));
        assertEquals("domestic", params.getString("__zone"));
    }

    /**
     * With the Auto zone, init returns uninited and finishes only after the server answers the
     * lookup. The stub's "foreign": false makes the zone domestic.
     */
    @Test
    public void autoZoneAsksTheServerAndAFailedLookupMeansForeign() throws Exception {
        start(new JSONObject("{\"foreign\": false}"));
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        assertFalse(UPAdsSdk.isInited());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UPAdsSdk.isInited();
            }
        });
        assertFalse(UPAdsSdk.sIsIpForeign);

        // Without the server's address the lookup fails, which means foreign.
        resetStatics();
        // Clearing the "up_ads_sdk" preferences stops the second init from taking the zone stored
        // by the first one.
        app().getSharedPreferences("up_ads_sdk", 0).edit().clear().commit();
        // An empty metaData Bundle has no META_SERVER_URL, so the SDK has no address to send the
        // lookup to.
        app().getApplicationInfo().metaData = new android.os.Bundle();
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UPAdsSdk.isInited();
            }
        });
        assertTrue(UPAdsSdk.sIsIpForeign);
    }

    /**
     * With the Auto zone and no connected network, init must not finish until a connectivity
     * broadcast reports a connected network.
     */
    @Test
    public void autoZoneWithoutNetworkWaitsForConnectivity() throws Exception {
        start(new JSONObject("{\"foreign\": false}"));
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        // This broadcast comes while the network is still disconnected. The looper advance, the
        // real sleep for background threads and the second advance give any wrongly started work
        // time to finish before the check.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(100);
        Thread.sleep(200);
        advance(100);
        assertFalse(UPAdsSdk.isInited());

        // The lookup can go ahead only after the network is switched to connected and a second
        // broadcast is sent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UPAdsSdk.isInited();
            }
        });
        assertFalse(UPAdsSdk.sIsIpForeign);
    }

    /**
     * ABTest configs are null before init and arrive from the server after it. A later server
     * "disable" is stored in preferences and makes every lookup null.
     */
    @Test
    public void abTestConfigsComeFromTheServer() throws Exception {
        start(new JSONObject("{\"abtest\": {\"configs\": {\"rv_main\": {\"abt_click\": 1}}}}"));
        // This is called before init, and the assertion right after shows that no config is
        // available yet.
        UPAdsSdk.initAbtConfigJson("player1", true, 0, "u", "", 0, null);
        assertNull("not inited", UPAdsSdk.getAbtConfig("rv_main"));

        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UPAdsSdk.getAbtConfig("rv_main") != null;
            }
        });
        // The config comes back as compact JSON text, in the form org.json's toString writes.
        assertEquals("{\"abt_click\":1}", UPAdsSdk.getAbtConfigString("rv_main"));
        // An empty key gives null, and so does an unknown key.
        assertNull(UPAdsSdk.getAbtConfig(""));
        assertNull(UPAdsSdk.getAbtConfigString("unknown"));

        // The server turns ABTest off: the stored flag makes every lookup null and stops fetching.
        change(new JSONObject("{\"abtest\": {\"disable\": true}}"));
        // change has already rewritten the live server's data file, so this second call finds
        // disable: true.
        UPAdsSdk.initAbtConfigJson("player1", true, 0, "u", "", 0, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UPAdsSdk.getAbtConfig("rv_main") == null;
            }
        });
        // The disable flag is kept in preferences under KEY_ADS_ABTEST_DISENALBE, so it lasts
        // beyond this run of the SDK.
        assertTrue(PrefStore.getBoolean(app(), UPAdsSdk.KEY_ADS_ABTEST_DISENALBE));
    }

    /**
     * Before init the SDK reports a child aged 12. setBirthday works out the age and child state
     * and stores the birth year. Each change of child state posts one coppa event after a delay.
     */
    @Test
    public void coppaBirthdayAndChildStateAreReportedOncePerChange() throws Exception {
        // resetStatics runs before start here, so the defaults read below are those of a fresh
        // process with no config.
        resetStatics();
        assertTrue("a child until init says otherwise", UPAdsSdk.isChild());
        assertEquals(12, UPAdsSdk.getAge());
        start(null);
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        waitFor(configLoaded());

        // A birth ten years back in month 1 gives getAge 10, and isChild is true.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 10;
        UPAdsSdk.setBirthday(year, 1);
        assertTrue(UPAdsSdk.isChild());
        assertEquals(10, UPAdsSdk.getAge());
        assertEquals(year, PrefStore.getInt(app(), "up_birth_year"));
        // Moving the looper clock on 2100 ms makes the delayed coppa report fall due.
        advance(2100);
        waitFor(eventCount("coppa", 1));
        // setIsChild(true) matches the current state, so only the birthday 30 years back changes
        // it. isChild turns false, and that produces the second and last event.
        UPAdsSdk.setIsChild(true);
        UPAdsSdk.setBirthday(Calendar.getInstance().get(Calendar.YEAR) - 30, 1);
        assertFalse(UPAdsSdk.isChild());
        advance(2100);
        waitFor(eventCount("coppa", 2));
        List<JSONObject> coppa = events("coppa");
        // is_child is sent as the string "1" or "0".
        assertEquals("1", coppa.get(0).getString("is_child"));
        assertEquals("0", coppa.get(1).getString("is_child"));

        UPAdsSdk.setIsChild(true);
        // Turning off mCoppaEnabled directly on the config makes isChild false even right after
        // setIsChild(true).
        AdapterConfig.getInstance().mCoppaEnabled = false;
        assertFalse("COPPA off: nobody counts as a child", UPAdsSdk.isChild());
    }

    /**
     * The stub's "eu": true makes the EU check answer true. Declining on the consent screen stores
     * the Defined status, turns off UpAnalysis access and posts once to /privacy. After that, the
     * stored choice answers with no screen and keeps events off across resetStatics.
     */
    @Test
    public void privacyConsentScreenStoresTheChoice() throws Exception {
        start(new JSONObject("{\"eu\": true}"));
        // One-element arrays let the anonymous callbacks write results that the test thread then
        // reads.
        final boolean[] eu = new boolean[1];
        UPAdsSdk.isEuropeanUnionUser(app(), new UPAdsSdk.UPEuropeanUnionUserCheckCallBack() {
            public void isEuropeanUnionUser(boolean isEuropeanUnionUser) {
                eu[0] = isEuropeanUnionUser;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return eu[0];
            }
        });

        final String[] answer = new String[1];
        UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback = new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
            public void onAccessPrivacyInfoAccepted() {
                answer[0] = "accepted";
            }

            public void onAccessPrivacyInfoDefined() {
                answer[0] = "defined";
            }
        };
        UPAdsSdk.notifyAccessPrivacyInfoStatus(app(), callback);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(UPAccessPrivacyInfoNotifyActivity.class.getName(), started.getComponent().getClassName());
        UPAccessPrivacyInfoNotifyActivity screen = Robolectric.buildActivity(UPAccessPrivacyInfoNotifyActivity.class, started).setup().get();
        android.view.ViewGroup content = screen.findViewById(android.R.id.content);
        // The decline button is found by its position, as the third child of the first child of
        // the content view, so any change to that layout breaks this lookup.
        Button decline = (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(2);
        decline.performClick();
        assertEquals("defined", answer[0]);
        assertTrue(screen.isFinishing());
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined, UPAdsSdk.getAccessPrivacyInfoStatus(app()));
        assertTrue(UpAnalysis.isAccessPrivacyInformationDisabled());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The wait is for exactly one post, so the path check below covers everything the
                // server received.
                return received().length() == 1;
            }
        });
        assertEquals("/privacy", received().getJSONObject(0).getString("path"));

        // A stored choice answers at once, with no screen.
        answer[0] = null;
        // With a choice stored, the callback runs before this call returns, and no Activity is
        // started.
        UPAdsSdk.notifyAccessPrivacyInfoStatus(app(), callback);
        assertEquals("defined", answer[0]);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // In a new process the stored choice keeps events off after init.
        resetStatics();
        UPAdsSdk.init(app(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        waitFor(configLoaded());
        // setIsChild and the 2100 ms advance give a coppa report its chance to go out. The count
        // staying at one shows that events stay off.
        UPAdsSdk.setIsChild(true);
        advance(2100);
        Thread.sleep(300);
        assertEquals(1, received().length());
    }

    @Test
    public void openIdCustomerIdAndAdapterVersions() throws Exception {
        // Two calls return the same open id.
        String id = UPAdsSdk.getOpenId(app());
        assertNotNull(id);
        assertEquals(id, UPAdsSdk.getOpenId(app()));
        UPAdsSdk.setCustomerId("c-1");
        // An empty customer id does not replace the one already set, so "c-1" stays.
        UPAdsSdk.setCustomerId("");
        assertEquals("c-1", UpAnalysis.getCustomerId());

        assertTrue(AdapterVersions.isAdapterAvailable("adcolony"));
        assertEquals("ver. 4.8.0", AdapterVersions.getAdapterVersion(app(), "adcolony"));
        assertEquals("ver. 6.2.0-bid", AdapterVersions.getAdapterVersion(app(), "facebook_r"));
        assertFalse(AdapterVersions.isAdapterAvailable("vungle"));
        // An adapter that is not available reports its version as "N/A".
        assertEquals("N/A", AdapterVersions.getAdapterVersion(app(), "vungle"));
        assertEquals("N/A", AdapterVersions.getAdapterVersion(app(), "nend"));
        assertEquals("ver. 19.8.0", AdapterVersions.getAdapterVersion(app(), "admob"));
        assertTrue(AdapterVersions.isAdmobVersionSupported());
    }
}
