/*
 * Robolectric tests of ad caching through mediation against a local stub server. The stub's base
 * URL is published as a system property before any test configures the SDK. Each test then checks
 * the request lines the server recorded and the callback lines the recording delegate appends to a
 * static list. Callbacks are posted to the main looper from other threads, so tests poll by idling
 * the looper and sleeping. The list and the delegate are reused by the other test classes in this
 * package.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.RequestQueue;
import com.tellalin.sdk.models.Store;
import com.tellalin.stubs.AdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TellalinAdsCachingTest {

    /**
     * One stub server for the whole class, started once before the first test and stopped after
     * the last.
     */
    private static AdServer server;
    /**
     * Static and package-visible so other test classes write to the same log. Every setUp must
     * clear it, or the indexes that assertions use shift.
     */
    static final List<String> heard = new ArrayList<>();
    private Activity activity;

    /**
     * Records what the app's delegates hear, one line a call.
     */
    static class RecordingDelegate implements TellalinAds.VideoAd.VideoAdDelegate, TellalinAds.Interstitial.InterstitialDelegate {
        private void add(String line) {
            heard.add(line);
        }

        /**
         * Line formats are compared as exact strings. Video cache lines keep the rewarded flag and
         * the reward, while interstitial lines leave both out.
         */
        public void videoAdCachingCompleted(String screen, boolean isRewarded, double reward) { add("video cached " + screen + " " + isRewarded + " " + reward); }
        public void videoAdCachingFailed(String screen, boolean isRewarded, String error) { add("video failed " + screen + " " + error); }
        public void videoAdDisplayed(String screen, boolean isRewarded) { add("video displayed " + screen); }
        public void videoAdFailedToShow(String screen, boolean isRewarded, String error) { add("video failed to show " + screen + " " + error); }
        public void videoAdClosed(String screen, boolean isRewarded) { add("video closed " + screen); }
        public void videoAdSkipped(String screen, boolean isRewarded) { add("video skipped " + screen); }
        public void videoAdCompleted(String screen, boolean isRewarded) { add("video completed " + screen); }
        public void videoAdGratified(String screen, boolean isRewarded, double reward) { add("video gratified " + screen + " " + reward); }
        public void interstitialCachingCompleted(String screen, boolean isRewarded, double reward) { add("interstitial cached " + screen); }
        public void interstitialCachingFailed(String screen, boolean isRewarded, String error) { add("interstitial failed " + screen + " " + error); }
        public void interstitialDisplayed(String screen, boolean isRewarded) { add("interstitial displayed " + screen); }
        public void interstitialFailedToShow(String screen, boolean isRewarded, String error) { add("interstitial failed to show " + screen + " " + error); }
        public void interstitialClosed(String screen, boolean isRewarded) { add("interstitial closed " + screen); }
        public void interstitialSkipped(String screen, boolean isRewarded) { add("interstitial skipped " + screen); }
        public void interstitialCompleted(String screen, boolean isRewarded) { add("interstitial completed " + screen); }
        public void interstitialGratified(String screen, boolean isRewarded, double reward) { add("interstitial gratified " + screen); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer().start();
        System.setProperty(AdManager.SERVER_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        heard.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingDelegate delegate = new RecordingDelegate();
        // One recorder serves both formats, so their callbacks land in one ordered list.
        TellalinAds.VideoAd.setDelegate(delegate);
        TellalinAds.Interstitial.setDelegate(delegate);
    }

    /**
     * Gives up after 400 rounds of looper idling plus 20 ms of sleep, roughly 8 seconds, without
     * failing. The assertion that follows reports any shortfall.
     */
    static void await(List<String> lines, int count) throws InterruptedException {
        for (int i = 0; i < 400 && lines.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Server hits are strings of method, path and query, so a prefix picks out one endpoint and
     * its parameters.
     */
    private List<String> hits(String prefix) {
        List<String> found = new ArrayList<>();
        for (String hit : server.getHits()) {
            if (hit.startsWith(prefix)) {
                found.add(hit);
            }
        }
        return found;
    }

    @Test
    public void cachesEachFormatFromTheMediatedNetworks() throws Exception {
        TellalinAds.setTellalinConfig("demo-app", "secret", activity);
        TellalinAds.VideoAd.cacheRewarded("level-end");
        // Caching the same screen twice must send no second ad request and add no callback: four
        // calls yield three lines.
        TellalinAds.VideoAd.cacheRewarded("level-end");
        TellalinAds.VideoAd.cacheNonRewarded("menu");
        TellalinAds.Interstitial.cacheNonRewarded("pause");
        await(heard, 3);

        // Sorted because the three screens may finish caching in any order.
        assertEquals(Arrays.asList("interstitial cached pause", "video cached level-end true 25.0", "video cached menu false 25.0"),
                sorted(heard));
        assertEquals(1, hits("GET /ads/tellalin-video?app_id=demo-app&screen=level-end&rewarded=1").size());
        // Mediation is fetched once for the app, whatever the number of cache calls.
        assertTrue(hits("GET /mediation/demo-app?sec_key=secret").size() == 1);
        Store store = Store.getInstance(activity);
        assertEquals("Ads by Tellalin", store.getBranding());
        assertEquals(10000, store.getHttpTimeout());
        assertEquals(server.getBaseUrl() + "/gestures/gestures.zip", store.getGestureDataZipUrl());
        assertEquals(server.getBaseUrl() + "/notifications?app=demo-app", store.getNotificationRequest());
        assertEquals(server.getBaseUrl() + "/track/session?app=demo-app", RequestQueue.getInstance().getRequest("session_tracker").getUrl());
        // Session tracking is posted in the background, so this polls up to 100 times, 20 ms
        // apart, for the three posts.
        for (int i = 0; i < 100 && hits("POST /track/session?app=demo-app").size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, hits("POST /track/session?app=demo-app").size());

        // Recaching a screen that is already cached must answer from the cache. A fourth callback
        // arrives, but the count of ad requests stays the same.
        int adRequests = hits("GET /ads/").size();
        TellalinAds.VideoAd.cacheRewarded("level-end");
        await(heard, 4);
        assertEquals("video cached level-end true 25.0", heard.get(3));
        assertEquals(adRequests, hits("GET /ads/").size());
    }

    private static List<String> sorted(List<String> lines) {
        List<String> copy = new ArrayList<>(lines);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    public void secondNetworkServesWhenTheFirstFailsOrTimesOut() throws Exception {
        TellalinAds.setTellalinConfig("failing-app", "secret", activity);
        // For this app the request to /ads/missing fails and the next network serves with its
        // reward of 10.0. One network event is tracked for the failed network.
        TellalinAds.VideoAd.cacheRewarded("retry");
        await(heard, 1);
        assertEquals(Arrays.asList("video cached retry true 10.0"), heard);
        assertEquals(1, hits("GET /ads/missing").size());
        for (int i = 0; i < 100 && hits("GET /track/network-event").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("GET /track/network-event?app=failing-app&network_id=11&event=1"), hits("GET /track/network-event"));

        // Reconfiguring within the test switches to an app whose first network is slow. The next
        // network must still serve.
        TellalinAds.setTellalinConfig("slow-app", "secret", activity);
        TellalinAds.VideoAd.cacheNonRewarded("patient");
        await(heard, 2);
        assertEquals("video cached patient false 10.0", heard.get(1));
    }

    @Test
    public void malformedOrEmptyMediationFailsCachingWithTheError() throws Exception {
        TellalinAds.setTellalinConfig("malformed-app", "secret", activity);
        // A malformed mediation body puts the JSON parse error text inside the failure message.
        TellalinAds.VideoAd.cacheRewarded("broken");
        await(heard, 1);
        TellalinAds.setTellalinConfig("empty-app", "secret", activity);
        TellalinAds.Interstitial.cacheNonRewarded("nothing");
        await(heard, 2);

        assertTrue(heard.get(0), heard.get(0).startsWith("video failed broken Network request failed. ")
                && heard.get(0).contains("Unterminated"));
        // An empty mediation reports a missing key built from the screen name and the rewarded
        // flag.
        assertEquals("interstitial failed nothing no nothing_false_2 found, caching failed ! ", heard.get(1));
    }
}
