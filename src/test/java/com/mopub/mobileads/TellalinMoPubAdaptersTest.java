/*
 * Robolectric tests for the banner, interstitial and rewarded video adapters, run against one
 * local AdServer shared by the whole class. Its base URL goes into the AdManager.SERVER_PROPERTY
 * system property before any test runs. Background work and the main looper's fake clock both have
 * to advance, so the wait helpers alternate looper idling with short real sleeps. Each test
 * records callbacks in heard, or reads MoPubRewardedVideoManager's event list, and compares the
 * exact sequence, including the failures forced by deleting cached videos between load and show.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mopub.common.MoPub;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.stubs.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TellalinMoPubAdaptersTest {

    private static AdServer server;
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every media source reports a 6000 ms duration and a 100 ms preparation delay, so a video
        // ends within the 7000 ms idle of the rewarded test.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(6000, 100);
            }
        });
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void await(int count) throws InterruptedException {
        // Runs up to 300 rounds of 50 ms looper time plus 10 ms of real sleep, about 15 s of
        // looper time, and returns early once count callbacks have been heard.
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    private static Map<String, String> extras(String app, String screen) {
        Map<String, String> extras = new HashMap<>();
        extras.put("TELLALIN_APP_ID", app);
        extras.put("TELLALIN_SEC_KEY", "key");
        extras.put("TELLALIN_SCREEN_NAME", screen);
        return extras;
    }

    /** The system clears the app's cached videos between load and show. */
    private static void clearCachedVideos() {
        // Deletes the files in the folder for AdManager's current application id, so a load must
        // have created that folder first.
        for (File video : new File(FileDeleter.getVideoFolder(AdManager.getInstance().getApplicationId())).listFiles()) {
            video.delete();
        }
    }

    private void loadVideo(TellalinMoPubCustomRewardedVideo rewarded, Map<String, String> extras) throws Exception {
        rewarded.loadWithSdkInitialized(activity, new HashMap<String, Object>(), extras);
        // Uses the same polling as await, and stops once the adapter reports a video available.
        for (int i = 0; i < 300 && !rewarded.hasVideoAvailable(); i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    private TellalinAdActivity startedAd() {
        // Showing only records a start intent under Robolectric; this builds the ad activity from
        // that intent and idles 200 ms for its posted work.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        idle(200);
        return ad;
    }

    @Test
    public void bannerLoadsOnceWithConsentAndNeedsCredentials() throws Exception {
        MoPub.getPersonalInformationManager().setGdprApplies(true);
        // GDPR applies and consent is not granted, which the SDK is expected to report as GDPR
        // restricted.
        MoPub.getPersonalInformationManager().setConsentGranted(false);
        CustomEventBanner banner = new TellalinMoPubCustomBanner();
        CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) { heard.add("loaded " + bannerView.getLayoutParams().width); }
            public void onBannerFailed(MoPubErrorCode errorCode) { heard.add("failed " + errorCode); }
            public void onBannerClicked() { }
            public void onLeaveApplication() { }
        };
        Map<String, Object> size = new HashMap<>();
        // The width given in the local extras is the one the loaded view reports.
        size.put("com_mopub_ad_width", 320);
        banner.loadBanner(activity, listener, size, extras("demo-app", "banner"));
        await(1);
        // Extra idling gives a second load callback time to appear, and the expected list has only
        // one loaded entry.
        idle(500);
        assertTrue(AdManager.getInstance().getDataAccessConsent().isGDPRRestricted());
        banner.onInvalidate();
        Map<String, String> noCredentials = extras("demo-app", "banner");
        // Without the security key, the second load fails with ADAPTER_CONFIGURATION_ERROR.
        noCredentials.remove("TELLALIN_SEC_KEY");
        banner.loadBanner(activity, listener, size, noCredentials);
        idle(500);

        assertEquals(Arrays.asList("loaded 320", "failed ADAPTER_CONFIGURATION_ERROR"), heard);
    }

    @Test
    public void interstitialFallsBackToHtmlWhenNoVideoCachesAndReportsAFailedShow() throws Exception {
        CustomEventInterstitial interstitial = new TellalinMoPubCustomInterstitial();
        CustomEventInterstitial.CustomEventInterstitialListener listener = new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { heard.add("loaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { heard.add("failed " + errorCode); }
            public void onInterstitialShown() { heard.add("shown"); }
            public void onInterstitialDismissed() { heard.add("dismissed"); }
        };
        interstitial.loadInterstitial(activity, listener, new HashMap<String, Object>(), extras("html-app", "fallback"));
        await(1);
        interstitial.showInterstitial();
        TellalinAdActivity ad = startedAd();
        // Closing through the view tagged as the close button produces dismissed.
        ad.getWindow().getDecorView().findViewWithTag("tellalin_tag_img_btn_close").performClick();
        await(3);
        interstitial.loadInterstitial(activity, listener, new HashMap<String, Object>(), extras("feed-app", "video-gone"));
        await(4);
        // Deleting the videos after the load succeeded makes the show fail with
        // VIDEO_PLAYBACK_ERROR instead of showing.
        clearCachedVideos();
        interstitial.showInterstitial();
        await(5);

        assertEquals(Arrays.asList("loaded", "shown", "dismissed", "loaded", "failed VIDEO_PLAYBACK_ERROR"), heard);
    }

    @Test
    public void rewardedVideoReportsLoadStartRewardAndClose() throws Exception {
        // The event list is shared across tests, so only the events after this count are compared.
        int before = MoPubRewardedVideoManager.getEvents().size();
        TellalinMoPubCustomRewardedVideo rewarded = new TellalinMoPubCustomRewardedVideo();
        Map<String, String> extras = extras("feed-app", "bonus");
        extras.put("TELLALIN_SKIP_TIME", "4");
        extras.put("TELLALIN_REWARD_NAME", "gems");
        // checkAndInitializeSdk returns false for empty extras, and true once the app id, key and
        // screen are given.
        assertFalse(new TellalinMoPubCustomRewardedVideo().checkAndInitializeSdk(activity, new HashMap<String, Object>(),
                new HashMap<String, String>()));
        assertTrue(rewarded.checkAndInitializeSdk(activity, new HashMap<String, Object>(), extras));
        // TELLALIN_SKIP_TIME "4" becomes the player's default skip time.
        assertEquals(4, AdManager.getInstance().getAdPlayerViewConfig().getDefaultSkipTime());
        loadVideo(rewarded, extras);
        rewarded.showVideo();
        startedAd();
        // 7000 ms of looper time is longer than the 6000 ms video, so completion, the reward and
        // the close are all expected to follow.
        idle(7000);
        for (int i = 0; i < 100 && MoPubRewardedVideoManager.getEvents().size() < before + 4; i++) {
            idle(50);
            Thread.sleep(10);
        }

        // The reward name from TELLALIN_REWARD_NAME appears in the completed event.
        assertEquals(Arrays.asList("TellalinMoPubCustomRewardedVideo [12345] load success", "TellalinMoPubCustomRewardedVideo [12345] started",
                "TellalinMoPubCustomRewardedVideo [12345] completed success gems 10", "TellalinMoPubCustomRewardedVideo [12345] closed"),
                MoPubRewardedVideoManager.getEvents().subList(before, before + 4));
        // After playing, the adapter reports no video until it loads again.
        assertFalse(rewarded.hasVideoAvailable());
        loadVideo(rewarded, extras);
        // Loading again and then deleting the cache makes the last event a playback error.
        clearCachedVideos();
        rewarded.showVideo();
        idle(200);

        assertEquals("TellalinMoPubCustomRewardedVideo [12345] playback error VIDEO_PLAYBACK_ERROR",
                MoPubRewardedVideoManager.getEvents().get(MoPubRewardedVideoManager.getEvents().size() - 1));
    }
}
