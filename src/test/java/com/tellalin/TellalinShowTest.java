/*
 * Robolectric tests of full-screen ads against a local stub server: rewarded and non-rewarded
 * video, interstitial pages, bridge-driven web players, VR video, start and end cards, gesture
 * prompts and banners. open() configures a fresh host activity, caches the screen and waits for
 * the cache callback. It then shows the ad and builds the ad activity from the intent the SDK
 * started on the application. Tests drive the main looper clock, click views found by their tags,
 * and feed URLs and bridge calls to the page. They check the delegate log and the tracker requests
 * the server recorded.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.gesture.GestureOverlayView;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.userinterface.card.VpaidAdController;
import com.tellalin.sdk.userinterface.view.fragment.BaseVideoFragment;
import com.tellalin.sdk.immersion.ImmersionHelper;
import com.tellalin.sdk.immersion.ImmersionListener;
import com.tellalin.stubs.AdServer;

import java.time.Duration;
import java.time.Instant;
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
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TellalinShowTest {

    private static AdServer server;
    /**
     * The static log shared with the caching tests, cleared in setUp.
     */
    private final List<String> heard = TellalinAdsCachingTest.heard;
    private TellalinAdActivity ad;
    /**
     * The intent pageSends last captured, kept so tests can read its extras.
     */
    private Intent opened;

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
        // Granted so the haptic effect at show time can run, since the controls test expects the
        // vibrator to be running.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.VIBRATE");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Videos report 10000 ms and prepare in 100 ms, so 20 s of looper time takes any
                // of them past its end.
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        TellalinAds.setDataAccessConsent(new TellalinAds.ConsentInfo());
        TellalinAdsCachingTest.RecordingDelegate delegate = new TellalinAdsCachingTest.RecordingDelegate();
        TellalinAds.VideoAd.setDelegate(delegate);
        TellalinAds.Interstitial.setDelegate(delegate);
    }

    /**
     * Depth-first search that returns the view itself if it matches, else the first match in child
     * order, else null. For a view that is not a ViewGroup, the loop condition stops at once.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private WebView page() {
        // The first WebView in the ad window, searched for afresh on each call.
        return find(ad.getWindow().getDecorView(), WebView.class);
    }

    private String pageSends(String url) {
        // Hands the URL to the page's client as if the page navigated, then takes the next started
        // activity. A null result means the ad started nothing. Each call sees only intents
        // started since the previous take.
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
        idle(100);
        opened = shadowOf(ad).getNextStartedActivity();
        return opened == null ? null : opened.getAction() + " " + opened.getDataString();
    }

    /**
     * The page shows an alert, a confirm and a prompt and asks for the camera; each dialog is
     * cancelled, blocked (claimed and never answered) or shown by the web view itself.
     */
    private List<String> pageDialogsAnswered() {
        final List<String> answered = new ArrayList<>();
        WebChromeClient chrome = shadowOf(page()).getWebChromeClient();
        JsPromptResult[] dialogs = {ShadowJsPromptResult.newInstance(), ShadowJsPromptResult.newInstance(), ShadowJsPromptResult.newInstance()};
        boolean[] claimed = {chrome.onJsAlert(page(), null, "Saved", dialogs[0]), chrome.onJsConfirm(page(), null, "Leave?", dialogs[1]),
                chrome.onJsPrompt(page(), null, "Name?", "", dialogs[2])};
        for (int i = 0; i < dialogs.length; i++) {
            // Not claimed means the web view shows the dialog itself. Claimed and cancelled counts
            // as cancelled, and claimed but never answered counts as blocked.
            answered.add(!claimed[i] ? "shown" : shadowOf(dialogs[i]).wasCancelled() ? "cancelled" : "blocked");
        }
        // The permission answer follows the three dialog results as granted or denied.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(server.getBaseUrl()); }
            public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answered.add("granted"); }
            public void deny() { answered.add("denied"); }
        });
        return answered;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 300 rounds of 50 ms of looper time plus 10 ms of real sleep, so callbacks posted from
     * network threads can arrive. It returns quietly on timeout.
     */
    private void awaitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    /**
     * Opens the ad and gives it 200 ms of looper time to start.
     */
    private void show(String app, String screen) throws InterruptedException {
        open(app, screen);
        idle(200);
    }

    private void open(String app, String screen) throws InterruptedException {
        // A new host activity each time, so the SDK is configured for this app alone.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TellalinAds.setTellalinConfig(app, "key", host);
        // Screens whose names start with interstitial use the interstitial API, and all others
        // cache and show rewarded video.
        boolean interstitial = screen.startsWith("interstitial");
        if (interstitial) {
            TellalinAds.Interstitial.cacheNonRewarded(screen);
        } else {
            TellalinAds.VideoAd.cacheRewarded(screen);
        }
        // Waits for the cache callback and drops it, leaving only show events in the log.
        awaitHeard(1);
        heard.clear();
        if (interstitial) {
            TellalinAds.Interstitial.showNonRewarded(screen);
        } else {
            TellalinAds.VideoAd.showRewarded(screen);
        }
        // The SDK starts its activity on the application. Robolectric only records that intent, so
        // the test builds the activity from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
    }

    private View view(String tag) {
        return ad.getWindow().getDecorView().findViewWithTag(tag);
    }

    private List<String> trackerHits(String offer) throws InterruptedException {
        // Sleeps so tracker requests sent on other threads reach the server first.
        Thread.sleep(300);
        List<String> hits = new ArrayList<>();
        for (String hit : server.getHits()) {
            if (hit.startsWith("GET /track/") && hit.contains("offer=" + offer)) {
                // Keeps the path between /track/ and the query, so GET /track/q1?offer=5002 gives
                // q1.
                hits.add(hit.substring("GET /track/".length(), hit.indexOf('?')));
            }
        }
        return hits;
    }

    private List<String> hitsSince(int before) throws InterruptedException {
        Thread.sleep(300);
        List<String> hits = server.getHits();
        // A view of the server's list from index before onward, so only requests made after that
        // point are checked.
        return hits.subList(before, hits.size());
    }

    private void idleUntilSkipShows() {
        // Polls at most 40 half-second steps, 20 s of looper time in all.
        for (int i = 0; i < 40 && view("tellalin_tag_skip_button").getVisibility() != View.VISIBLE; i++) {
            idle(500);
        }
    }

    @Test
    public void rewardedVideoPlaysToTheEndAndRewards() throws Exception {
        show("plain-app", "end");
        idle(1500);
        // At 1.5 s the skip text is counting down and the skip button is still hidden.
        assertEquals("You can skip video in 3 seconds", ((TextView) view("tellalin_tag_skip_text")).getText().toString());
        assertEquals(View.GONE, view("tellalin_tag_skip_button").getVisibility());
        idle(20000);
        awaitHeard(4);

        // Gratification is reported before completion, and the activity finishes after the close.
        assertEquals(Arrays.asList("video displayed end", "video gratified end 25.0", "video completed end", "video closed end"), heard);
        assertTrue(ad.isFinishing());
        // containsAll ignores order and extra entries: each quartile, the gratification and the
        // close must have been tracked for offer 5002.
        assertTrue(trackerHits("5002").containsAll(Arrays.asList("impression", "start", "q1", "mid", "q3", "gratification", "complete", "close")));
        // The analytics reports must hold the third-quartile event.
        assertTrue(MoatAnalytics.getReports().toString().contains("tellalinvideo AD_EVT_THIRD_QUARTILE at "));
    }

    @Test
    public void aPlayErrorEndsTheAdAndTurningAwayAfterItIsHarmless() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
                // The player errors 2000 ms into the 10000 ms video.
                info.scheduleErrorAtOffset(2000, 1, 0);
                return info;
            }
        });
        show("plain-app", "broken");
        // Rotation events go through the static listener: one before the error, and one after the
        // ad has ended, which must not fail.
        ImmersionHelper.listener.onRotationChanged(0);
        idle(2500);
        awaitHeard(3);
        idle(500);
        ImmersionHelper.listener.onRotationChanged(1);

        // The failure line is matched anywhere in the log, whatever else was reported.
        assertTrue(heard.toString(), heard.contains("video failed to show broken the ad failed to play"));
        assertTrue(ad.isFinishing());
        assertTrue(trackerHits("5002").contains("close"));
    }

    @Test
    public void skipNeedsConfirmationAndNoResumesPlayback() throws Exception {
        show("plain-app", "skip");
        idleUntilSkipShows();
        assertEquals(View.VISIBLE, view("tellalin_tag_skip_button").getVisibility());
        // The reward text is shown while the skip button is up.
        assertEquals("You earned 25 coins!", ((TextView) view("tellalin_tag_incent_text")).getText().toString());
        view("tellalin_tag_skip_button").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Skip and lose your reward?", shadowOf(dialog).getMessage().toString());
        // Declining the skip resumes playback and reports nothing more.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        assertTrue(heard.toString(), heard.equals(Arrays.asList("video displayed skip")));
        // Confirming the skip this time reports skipped and then closed.
        view("tellalin_tag_skip_button").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHeard(3);

        assertEquals(Arrays.asList("video displayed skip", "video skipped skip", "video closed skip"), heard);
        assertTrue(trackerHits("5002").contains("skip"));
    }

    @Test
    public void backIsTheSkipControlAndFreesTheSlot() throws Exception {
        open("plain-app", "back");
        assertEquals(View.GONE, view("tellalin_tag_skip_button").getVisibility());
        // Before the skip is offered, back neither closes the ad nor asks for confirmation.
        ad.onBackPressed();
        idle(1000);
        assertFalse(ad.isFinishing());
        idleUntilSkipShows();
        ad.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHeard(3);
        assertEquals(Arrays.asList("video displayed back", "video skipped back", "video closed back"), heard);
        // The skipped ad frees its screen, so caching it again adds a fourth line, cached.
        TellalinAds.VideoAd.cacheRewarded("back");
        awaitHeard(4);

        assertEquals("video cached back true 25.0", heard.get(3));
    }

    @Test
    public void backClosesTheStartCardAndTheEndCardLeftAfterASkip() throws Exception {
        show("cards-app", "back-cards");
        // Back on the start card moves on to the video player instead of closing the ad.
        ad.onBackPressed();
        idle(500);
        assertTrue(ad.getFragmentManager().getFragments().get(0) instanceof BaseVideoFragment);
        idleUntilSkipShows();
        ad.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHeard(2);
        idle(500);
        // After the skip the end card remains, and back then finishes the activity.
        ad.onBackPressed();
        idle(100);

        assertTrue(ad.isFinishing());
        assertEquals(Arrays.asList("video displayed back-cards", "video skipped back-cards", "video closed back-cards"), heard);
    }

    @Test
    public void withoutGestureArchiveTheVideoPlaysBrandedAndBackCanBeTurnedOff() throws Exception {
        show("orchard-app", "orchard");
        // The branding text comes from this app's settings.
        assertEquals("Sponsored by Orchard", ((TextView) view("tellalin_tag_branding_button")).getText().toString());
        idle(5000);
        // Back is off for this ad, so pressing it at 5 s does not finish the activity.
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        idle(6000);
        awaitHeard(4);

        // Only the first three lines are checked, though four are awaited.
        assertEquals(Arrays.asList("video displayed orchard", "video completed orchard", "video closed orchard"), heard.subList(0, 3));
    }

    @Test
    public void infoPopUpSubmitsSkipFeedbackAndTheNextAdShowsNoOldGesturePrompt() throws Exception {
        show("plain-app", "feedback");
        view("tellalin_tag_trigger_info_button").performClick();
        ((TextView) view("tellalin_tag_feedback_reason")).setText("too long");
        // Submitting the typed reason ends the ad as a skip and posts feedback for the app.
        view("tellalin_tag_submit_feedback").performClick();
        awaitHeard(3);
        assertEquals(Arrays.asList("video displayed feedback", "video skipped feedback", "video closed feedback"), heard);
        assertTrue(server.getHits().toString().contains("POST /track/feedback?app=plain-app"));
        heard.clear();
        // Marks where the second ad's requests start.
        int before = server.getHits().size();
        show("orchard-app", "after-gestures");
        idle(7000);

        // The next ad must show no gesture overlay and send no gesture-failure tracker left over
        // from the first.
        assertEquals(null, find(ad.getWindow().getDecorView(), GestureOverlayView.class));
        assertFalse(hitsSince(before).toString().contains("gesture-failure"));
    }

    @Test
    public void controlsFireTrackersWhileHapticEffectAndGesturePromptRun() throws Exception {
        show("plain-app", "controls");
        // The haptic effect is already running as soon as the ad shows.
        assertTrue(shadowOf((Vibrator) ad.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        view("tellalin_tag_mute_button").performClick();
        view("tellalin_tag_clickthrough_button").performClick();
        // The click-through opens the tracker URL for offer 5002.
        assertEquals(server.getBaseUrl() + "/track/click?offer=5002", shadowOf(ad).getNextStartedActivity().getDataString());
        BaseVideoFragment player = (BaseVideoFragment) ad.getFragmentManager().getFragments().get(0);
        // Resumed by hand, as when the user comes back from the click-through page.
        player.onResume();
        // 701 and 702 are MediaPlayer's buffering start and end codes, which show and hide the
        // buffer spinner.
        player.onInfo(null, 701, 0);
        assertEquals(View.VISIBLE, view("tellalin_tag_buffer_progress_bar").getVisibility());
        player.onInfo(null, 702, 0);
        assertEquals(View.GONE, view("tellalin_tag_buffer_progress_bar").getVisibility());
        idle(500);
        view("tellalin_tag_trigger_info_button").performClick();
        // Opening the info pop-up pauses playback, and closing it resumes playback.
        assertEquals(View.VISIBLE, view("tellalin_tag_info_pop_up").getVisibility());
        assertFalse(player.isPlaying());
        view("tellalin_tag_trigger_info_button").performClick();
        assertEquals(View.GONE, view("tellalin_tag_info_pop_up").getVisibility());
        assertTrue(player.isPlaying());
        // By 2.2 s the player container is attached and the extra actions are offered.
        idle(2200);
        assertTrue(view("tellalin_tag_player_container_ad").getParent() instanceof ViewGroup);
        ((ViewGroup) view("tellalin_tag_extra_actions")).getChildAt(0).performClick();
        assertEquals(server.getBaseUrl() + "/track/shop?offer=5002", shadowOf(ad).getNextStartedActivity().getDataString());
        // Six more seconds let the gesture prompt time out, which is tracked as gesture-failure.
        idle(6000);

        List<String> hits = trackerHits("5002");
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("unmute", "click-tracking", "pause", "extra-action-click",
                "gesture-failure")));
    }

    @Test
    public void aPromptTakesOneResultAndEachPromptIsReleased() throws Exception {
        int before = server.getHits().size();
        List<WebView> prompts = new ArrayList<>();
        // Two ads, each tracing the same circle. The lift waits for circle.gif on the first and
        // for wrong.gif on the second, giving one success and then one failure.
        for (String liftOn : new String[] {"circle.gif", "wrong.gif"}) {
            show("plain-app", "gesture-" + liftOn);
            idle(2200);
            GestureOverlayView overlay = find(ad.getWindow().getDecorView(), GestureOverlayView.class);
            prompts.add(find((View) overlay.getParent(), WebView.class));
            long start = SystemClock.uptimeMillis();
            // 37 events, 20 ms apart, trace a full circle of radius 100 around (160, 200). Step 0
            // is the down at (260, 200), step 18 passes (60, 200) and step 36 lifts where it
            // began.
            for (int step = 0; step <= 36; step++) {
                // The finger lifts once the prompt shows the given image: at once, or after the time ran out.
                for (int i = 0; step == 36 && i < 60 && !shadowOf(prompts.get(prompts.size() - 1)).getLastLoadDataWithBaseURL().data.contains(liftOn); i++) {
                    idle(100);
                }
                double angle = Math.PI * 2 * step / 36;
                overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, step == 0 ? MotionEvent.ACTION_DOWN
                        : step == 36 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, (float) (160 + 100 * Math.cos(angle)),
                        (float) (200 + 100 * Math.sin(angle)), 0));
            }
            idle(20000);
            awaitHeard(4);
            heard.clear();
        }
        List<String> results = new ArrayList<>();
        for (String hit : hitsSince(before)) {
            if (hit.startsWith("GET /track/gesture-")) {
                results.add(hit.substring("GET /track/".length(), hit.indexOf('?')));
            }
        }

        // One gesture result per ad, in the order the ads ran.
        assertEquals(Arrays.asList("gesture-success", "gesture-failure"), results);
        // Each prompt's web view is destroyed after its ad.
        assertTrue(shadowOf(prompts.get(0)).wasDestroyCalled() && shadowOf(prompts.get(1)).wasDestroyCalled());
    }

    @Test
    public void startAndEndCardsFrameTheVideo() throws Exception {
        show("cards-app", "cards");
        // Waits until the start card's view tracker has reached the server.
        for (int i = 0; i < 100 && !server.getHits().toString().contains("start-card-view"); i++) {
            idle(50);
            Thread.sleep(10);
        }
        view("tellalin_tag_img_view_ad").performClick();
        assertEquals(server.getBaseUrl() + "/track/start-card-landing", shadowOf(ad).getNextStartedActivity().getDataString());
        // Resumes the card as when the user returns from its landing page.
        ad.getFragmentManager().getFragments().get(0).onResume();
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        // 11 s carries the 10 s video to its end and on to the end card.
        idle(11000);
        for (int i = 0; i < 100 && heard.size() < 4; i++) {
            idle(200);
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList("video displayed cards", "video gratified cards 25.0", "video completed cards", "video closed cards"), heard);
        List<String> hits = trackerHits("5001");
        // The start card's view is tracked before playback starts, and the end card's view is
        // tracked too.
        assertTrue(hits.toString(), hits.indexOf("start-card-view") < hits.indexOf("start") && hits.contains("end-card-view"));
        assertTrue(server.getHits().toString().contains("GET /track/start-card-click?offer=5001"));
    }

    @Test
    public void eachAdReportsOnlyItsOwnPlaybackStatus() throws Exception {
        int before = server.getHits().size();
        // Two ads in a row, and only the first is turned away and back.
        for (String screen : new String[] {"turned-away", "held-still"}) {
            show("plain-app", screen);
            if (screen.equals("turned-away")) {
                ImmersionHelper.listener.onRotationChanged(0);
                ImmersionHelper.listener.onRotationChanged(1);
            }
            idle(20000);
            awaitHeard(4);
            heard.clear();
        }
        List<String> closes = new ArrayList<>();
        for (String hit : hitsSince(before)) {
            if (hit.startsWith("GET /track/close")) {
                // Keeps each close hit from status= to its end.
                closes.add(hit.substring(hit.indexOf("status=")));
            }
        }

        // The second ad's close carries an empty status, so the first ad's status does not carry
        // over into it.
        assertEquals(Arrays.asList("status=0,", "status="), closes);
    }

    @Test
    public void showingWithNothingCachedFails() throws Exception {
        // Nothing was cached for this screen, so showing fails with a line naming it.
        TellalinAds.VideoAd.showNonRewarded("never-cached");
        awaitHeard(1);
        assertTrue(heard.get(0), heard.get(0).startsWith("video failed to show never-cached"));
    }

    @Test
    public void turningAwayStopsViewabilityAndTurningBackStartsIt() {
        final List<String> events = new ArrayList<>();
        ImmersionHelper helper = new ImmersionHelper();
        // A rotation before register leaves no entry, and register itself only starts observing.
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
        // Across the changes to 0, 2 and 1, exactly one stop and one start are heard, and stop
        // releases the observer.
        helper.stop();

        assertEquals(Arrays.asList("observing", "stopped", "started", "released"), events);
    }

    @Test
    public void mraidInterstitialCarriesOutThePageRequests() throws Exception {
        // Telephony is reported as present so the page can place a dial request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        show("demo-app", "interstitial");
        // The page finishing its load is what reports the interstitial as displayed and completed.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), "about:blank");
        awaitHeard(2);

        assertEquals(Arrays.asList("interstitial displayed interstitial", "interstitial completed interstitial"), heard);
        // The open command becomes a VIEW intent for its url parameter.
        assertEquals("android.intent.action.VIEW http://shop/sale", pageSends("mraid://open?url=http://shop/sale"));
        assertEquals("android.intent.action.DIAL tel:+15550100", pageSends("tel:+15550100"));
        assertEquals("android.intent.action.INSERT content://com.android.calendar/events", pageSends(
                "mraid://createCalendarEvent?eventJSON=" + Uri.encode("{'start':'2026-12-24T10:00-05:00','end':'2026-12-24T12:00-05:00'}")));
        // Times are converted with their offset: 10:00 at -05:00 is 15:00 UTC, given in epoch
        // milliseconds.
        assertEquals(Instant.parse("2026-12-24T15:00:00Z").toEpochMilli(), opened.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("android.intent.action.INSERT content://com.android.calendar/events", pageSends(
                "mraid://createCalendarEvent?eventJSON=" + Uri.encode("{'start':'2026-12-26T09:00+01:00'}")));
        // An event with no end time gets no end-time extra.
        assertFalse(opened.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
        pageSends("mailto:sales@shop.example?subject=Sale&body=Half%20price");
        pageSends("mailto:help@shop.example");
        // getStringExtra gives null for a missing extra, so an empty sum means subject and body
        // are present and empty for a mailto that names neither.
        assertEquals("", opened.getStringExtra(Intent.EXTRA_SUBJECT) + opened.getStringExtra(Intent.EXTRA_TEXT));
        // An unknown command starts no activity.
        assertEquals(null, pageSends("mraid://unknown"));
        // All three script dialogs are cancelled, and the camera request is denied.
        assertEquals(Arrays.asList("cancelled", "cancelled", "cancelled", "denied"), pageDialogsAnswered());
        // File URLs may not reach other files or origins, and mixed content is never loaded.
        assertFalse(page().getSettings().getAllowUniversalAccessFromFileURLs() || page().getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page().getSettings().getMixedContentMode());
        // The page's close request closes the interstitial.
        pageSends("mraid://close");
        awaitHeard(3);
        assertEquals("interstitial closed interstitial", heard.get(2));
        assertTrue(trackerHits("9003").contains("impression"));
    }

    @Test
    public void imaPlayerFollowsThePageBridge() throws Exception {
        show("ima-app", "ima");
        for (String event : new String[] {"wrapperPrepared", "adEvent?params=loaded", "adEvent?params=start",
                "adEvent?params=allAdsCompleted"}) {
            // The page's bridge reports each player event as a navigation to a custom scheme.
            shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "pokktbridge://" + event);
        }
        awaitHeard(4);

        // For this player the reward is reported after the ad closes.
        assertEquals(Arrays.asList("video displayed ima", "video completed ima", "video closed ima", "video gratified ima 20.0"), heard);
        assertTrue(trackerHits("6002").containsAll(Arrays.asList("play-button", "gratification")));
    }

    @Test
    public void vpaidCreativeEventsReachTheApp() throws Exception {
        show("vpaid-app", "vpaid");
        // The bridge object registered on the page, and each call mirrors an event from the
        // creative.
        VpaidAdController bridge = (VpaidAdController) shadowOf(page()).getJavascriptInterface(VpaidAdController.BRIDGE);
        bridge.onEvent("AdStarted", "");
        bridge.onEvent("AdClickThru", "");
        idle(100);
        // Here only the alert is cancelled. The confirm and the prompt are left to the web view,
        // and the camera is denied.
        assertEquals(Arrays.asList("cancelled", "shown", "shown", "denied"), pageDialogsAnswered());
        assertEquals(server.getBaseUrl() + "/track/vpaid-landing?offer=6001", shadowOf(ad).getNextStartedActivity().getDataString());
        bridge.onEvent("AdStopped", "");
        awaitHeard(3);

        assertEquals(Arrays.asList("video displayed vpaid", "video completed vpaid", "video gratified vpaid 15.0", "video closed vpaid"), heard);
        // Web ad tracking has started for the ad's web view.
        assertTrue(MoatAnalytics.getReports().contains("web ad tracking started for TellalinWebView"));
    }

    @Test
    public void vpaidSkipAndErrorEndTheAdAsTheOtherPlayersDo() throws Exception {
        List<String> ends = new ArrayList<>();
        for (String end : new String[] {"AdSkipped", "AdError"}) {
            show("vpaid-app", end);
            VpaidAdController bridge = (VpaidAdController) shadowOf(page()).getJavascriptInterface(VpaidAdController.BRIDGE);
            bridge.onEvent("AdStarted", "");
            bridge.onEvent(end, "");
            bridge.onEvent("AdStopped", "");
            awaitHeard(3);
            ends.addAll(heard);
            heard.clear();
        }

        // Skip and error reach the app through the same callbacks as the native player's skip and
        // play error.
        assertEquals(Arrays.asList("video displayed AdSkipped", "video skipped AdSkipped", "video closed AdSkipped",
                "video displayed AdError", "video failed to show AdError the ad failed to play", "video closed AdError"), ends);
    }

    @Test
    public void imaSkipIsReportedOnce() throws Exception {
        show("ima-app", "ima-skip");
        // A skip followed by allAdsCompleted must report one skip and no completion. The extra
        // idle gives any late callbacks time to show.
        for (String event : new String[] {"wrapperPrepared", "adEvent?params=start", "adEvent?params=skip", "adEvent?params=allAdsCompleted"}) {
            shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "pokktbridge://" + event);
        }
        awaitHeard(3);
        idle(500);

        assertEquals(Arrays.asList("video displayed ima-skip", "video skipped ima-skip", "video closed ima-skip"), heard);
    }

    @Test
    public void vrVideoHotspotOpensItsUrlAndHtmlEndCardCloses() throws Exception {
        show("vr-app", "vr");
        // Looper time and real time alternate so work outside the main thread can finish before
        // the surface is touched.
        idle(1000);
        Thread.sleep(300);
        idle(500);
        View surface = find(ad.getWindow().getDecorView(), GLSurfaceView.class);
        // A tap at the center of the 3D view hits the hotspot, which opens its landing URL.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        assertEquals(server.getBaseUrl() + "/track/hotspot-landing?offer=6003", shadowOf(ad).getNextStartedActivity().getDataString());
        // Resumes the player as when the user returns from the landing page.
        ad.getFragmentManager().getFragments().get(0).onResume();
        idle(11000);
        awaitHeard(3);
        idle(500);
        // The HTML end card loads, and its close request ends the ad.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), "card");
        pageSends("mraid://close");
        awaitHeard(4);

        // For this player, gratified comes before completed.
        assertEquals(Arrays.asList("video displayed vr", "video gratified vr 30.0", "video completed vr", "video closed vr"), heard);
        assertTrue(trackerHits("6003").contains("html-card-view"));
    }

    @Test
    public void bannerLoadsIntoItsViewAndIsDestroyed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> banners = new ArrayList<>();
        // The banner delegate logs into its own list, apart from the shared log.
        TellalinAds.Banner.setDelegate(new TellalinAds.Banner.BannerAdDelegate() {
            public void bannerLoaded(String zoneId) { banners.add("loaded " + zoneId); }
            public void bannerLoadFailed(String zoneId, String error) { banners.add("failed " + zoneId); }
        });
        TellalinAds.setTellalinConfig("demo-app", "key", host);
        TellalinBannerView banner = new TellalinBannerView(host);
        TellalinAds.Banner.loadBanner("home", banner);
        for (int i = 0; i < 200 && banners.isEmpty(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("loaded home"), banners);
        WebView page = banner.getWebView();
        // Finishing the page load is what counts the impression tracked for offer 8001.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        TellalinAds.Banner.destroy(banner);

        // Destroy drops the banner's web view and stops web ad tracking.
        assertEquals(null, banner.getWebView());
        assertTrue(trackerHits("8001").contains("impression"));
        assertTrue(MoatAnalytics.getReports().contains("web ad tracking stopped"));
    }
}
