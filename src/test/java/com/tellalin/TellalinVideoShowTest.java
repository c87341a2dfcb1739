package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.immersion.ImmersionHelper;
import com.tellalin.sdk.immersion.ImmersionListener;
import com.tellalin.stubs.AdServer;

import java.time.Duration;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TellalinVideoShowTest {

    private static AdServer server;
    private final List<String> heard = TellalinAdsCachingTest.heard;
    private TellalinAdActivity ad;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.VIBRATE");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        TellalinAds.VideoAd.setDelegate(new TellalinAdsCachingTest.RecordingDelegate());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    private void show(String app, String screen) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TellalinAds.setTellalinConfig(app, "key", host);
        TellalinAds.VideoAd.cacheRewarded(screen);
        awaitHeard(1);
        heard.clear();
        TellalinAds.VideoAd.showRewarded(screen);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        idle(200);
    }

    private View view(String tag) {
        return ad.getWindow().getDecorView().findViewWithTag(tag);
    }

    private List<String> trackerHits(String offer) throws InterruptedException {
        Thread.sleep(300);
        List<String> hits = new ArrayList<>();
        for (String hit : server.getHits()) {
            if (hit.startsWith("GET /track/") && hit.contains("offer=" + offer)) {
                hits.add(hit.substring("GET /track/".length(), hit.indexOf('?')));
            }
        }
        return hits;
    }

    private void idleUntilSkipShows() {
        for (int i = 0; i < 40 && view("tellalin_tag_skip_button").getVisibility() != View.VISIBLE; i++) {
            idle(500);
        }
    }

    @Test
    public void rewardedVideoPlaysToTheEndAndRewards() throws Exception {
        show("plain-app", "end");
        idle(1500);
        assertEquals("You can skip video in 3 seconds", ((TextView) view("tellalin_tag_skip_text")).getText().toString());
        assertEquals(View.GONE, view("tellalin_tag_skip_button").getVisibility());
        idle(20000);
        awaitHeard(4);

        assertEquals(Arrays.asList("video displayed end", "video gratified end 25.0", "video completed end", "video closed end"), heard);
        assertTrue(ad.isFinishing());
        assertTrue(trackerHits("5002").containsAll(Arrays.asList("impression", "start", "q1", "mid", "q3", "gratification", "complete", "close")));
        assertTrue(MoatAnalytics.getReports().toString().contains("tellalinvideo AD_EVT_THIRD_QUARTILE at "));
    }

    @Test
    public void skipNeedsConfirmationAndNoResumesPlayback() throws Exception {
        show("plain-app", "skip");
        idleUntilSkipShows();
        assertEquals(View.VISIBLE, view("tellalin_tag_skip_button").getVisibility());
        assertEquals("You earned 25 coins!", ((TextView) view("tellalin_tag_incent_text")).getText().toString());
        view("tellalin_tag_skip_button").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Skip and lose your reward?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        assertTrue(heard.toString(), heard.equals(Arrays.asList("video displayed skip")));
        view("tellalin_tag_skip_button").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHeard(3);

        assertEquals(Arrays.asList("video displayed skip", "video skipped skip", "video closed skip"), heard);
        assertTrue(trackerHits("5002").contains("skip"));
    }

    @Test
    public void controlsFireTrackersWhileHapticEffectAndGesturePromptRun() throws Exception {
        show("plain-app", "controls");
        assertTrue(shadowOf((Vibrator) ad.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        view("tellalin_tag_mute_button").performClick();
        view("tellalin_tag_clickthrough_button").performClick();
        assertEquals(server.getBaseUrl() + "/track/click?offer=5002", shadowOf(ad).getNextStartedActivity().getDataString());
        ad.getFragmentManager().getFragments().get(0).onResume();
        idle(2200);
        assertTrue(view("tellalin_tag_player_container_ad").getParent() instanceof ViewGroup);
        ((ViewGroup) view("tellalin_tag_extra_actions")).getChildAt(0).performClick();
        assertEquals(server.getBaseUrl() + "/track/shop?offer=5002", shadowOf(ad).getNextStartedActivity().getDataString());
        idle(6000);

        List<String> hits = trackerHits("5002");
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("unmute", "click-tracking", "pause", "extra-action-click",
                "gesture-failure")));
    }

    @Test
    public void startAndEndCardsFrameTheVideo() throws Exception {
        show("cards-app", "cards");
        for (int i = 0; i < 100 && !server.getHits().toString().contains("start-card-view"); i++) {
            idle(50);
            Thread.sleep(10);
        }
        view("tellalin_tag_img_view_ad").performClick();
        assertEquals(server.getBaseUrl() + "/track/start-card-landing", shadowOf(ad).getNextStartedActivity().getDataString());
        ad.getFragmentManager().getFragments().get(0).onResume();
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        idle(11000);
        for (int i = 0; i < 100 && heard.size() < 4; i++) {
            idle(200);
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList("video displayed cards", "video gratified cards 25.0", "video completed cards", "video closed cards"), heard);
        List<String> hits = trackerHits("5001");
        assertTrue(hits.toString(), hits.indexOf("start-card-view") < hits.indexOf("start") && hits.contains("end-card-view"));
        assertTrue(server.getHits().toString().contains("GET /track/start-card-click?offer=5001"));
    }

    @Test
    public void showingWithNothingCachedFails() throws Exception {
        TellalinAds.VideoAd.showNonRewarded("never-cached");
        awaitHeard(1);
        assertTrue(heard.get(0), heard.get(0).startsWith("video failed to show never-cached"));
    }

    @Test
    public void turningAwayStopsViewabilityAndTurningBackStartsIt() {
        final List<String> events = new ArrayList<>();
        ImmersionHelper helper = new ImmersionHelper();
        helper.onRotationChanged(1);
        helper.register(new ImmersionListener() {
            public void onViewabilityStarted() { events.add("started"); }
            public void onViewabilityStopped() { events.add("stopped"); }
            public void checkAutoSkip() { }
            public AdViewability getCompanionView() { return null; }
            public void lockControls() { }
            public void registerObserver() { events.add("observing"); }
            public void unregisterObserver() { events.add("released"); }
        });
        helper.onRotationChanged(0);
        helper.onRotationChanged(2);
        helper.onRotationChanged(1);
        helper.stop();

        assertEquals(Arrays.asList("observing", "stopped", "started", "released"), events);
    }
}
