/*
 * Runs four full-screen rewarded-video sessions under Robolectric against a local ad server,
 * printing each delegate callback, the visible view tree and the tracking requests the server
 * received. show() sets up the SDK and caches a screen, then builds the ad activity from the
 * intent the SDK started. idle() and await() advance the main looper's fake clock; await() stops
 * once the delegate has added the wanted line to heard. The media player shadow reports every
 * source as 10,000 ms long, so clock advances decide where playback is. All runs share one server
 * and one heard list, so they must run in order, clearing heard between them.
 */
package com.tellalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.fragment.BaseVideoFragment;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.stubs.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the app's and Android's part for a full-screen video: caches and shows a rewarded video,
 * starts the activity the SDK asked for, plays the 10-second video through the media player
 * shadow, and prints what the app hears, the player's view tree and what the server received:
 * once played to the end, once skipped after the confirmation dialog, once skipped with feedback
 * from the info pop-up, once with a start and an end card.
 */
@RunWith(RobolectricTestRunner.class)
public class TellalinVideoExample {

    /**
     * Service name used in the first run to fetch the vibrator whose shadow reports whether it is
     * vibrating.
     */
    private static final String VIBRATOR = android.content.Context.VIBRATOR_SERVICE;
    /**
     * Callback lines in arrival order, filled by the delegate and polled with contains(); runs
     * clear it first, or an earlier "closed" would end a new wait at once.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Turns each callback into a short line, which await() matches by exact text such as "cached
     * bonus"; only caching completion keeps the screen name, and only the failures and the reward
     * keep their extra values.
     */
    private class PrintingDelegate implements TellalinAds.VideoAd.VideoAdDelegate {
        private void print(String line) {
            heard.add(line);
            System.out.println("app heard: " + line);
        }

        public void videoAdCachingCompleted(String screen, boolean isRewarded, double reward) { print("cached " + screen); }
        public void videoAdCachingFailed(String screen, boolean isRewarded, String error) { print("caching failed " + error); }
        public void videoAdDisplayed(String screen, boolean isRewarded) { print("displayed"); }
        public void videoAdFailedToShow(String screen, boolean isRewarded, String error) { print("failed to show: " + error); }
        public void videoAdClosed(String screen, boolean isRewarded) { print("closed"); }
        public void videoAdSkipped(String screen, boolean isRewarded) { print("skipped"); }
        public void videoAdCompleted(String screen, boolean isRewarded) { print("completed"); }
        public void videoAdGratified(String screen, boolean isRewarded, double reward) { print("gratified with " + reward); }
    }

    /**
     * Advances the main looper's clock by millis and runs every task due in that span, so player
     * timers and delayed posts fire without real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each of the at most 400 rounds advances the clock 20 ms and sleeps 10 ms of real time, so
     * work on other threads can post back. That is at most 8 s of looper time and about 4 s of
     * wall time. On timeout it simply returns, so a missing callback shows only in later output.
     */
    private void await(String line) throws InterruptedException {
        for (int i = 0; i < 400 && !heard.contains(line); i++) {
            idle(20);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for "cached <screen>" so the show call follows the caching callback. The SDK only
     * starts an intent, which Robolectric records; this method then builds and sets up the ad
     * activity from it. The final 100 ms matches the preparation delay the media info sets.
     */
    private ActivityController<TellalinAdActivity> show(String app, String screen) throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TellalinAds.setTellalinConfig(app, "demo-key", host);
        TellalinAds.VideoAd.setDelegate(new PrintingDelegate());
        TellalinAds.VideoAd.cacheRewarded(screen);
        await("cached " + screen);
        TellalinAds.VideoAd.showRewarded(screen);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Android starts " + intent.getComponent().getShortClassName());
        // setup() drives the new activity through create, start and resume, so its views exist
        // before the runs inspect them.
        ActivityController<TellalinAdActivity> controller = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    /**
     * Prints each visible view one indent step deeper per level, with its String tag and any
     * TextView text. A view that is not visible is skipped along with all its children, so only
     * views whose whole ancestor chain is visible appear. Example: a visible FrameLayout holding a
     * TextView reading "Skip" prints the FrameLayout line, then "TextView "Skip"" two spaces
     * further in.
     */
    private static void describe(View view, String indent) {
        String tag = view.getTag() instanceof String ? (String) view.getTag() : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + (tag.isEmpty() ? "" : " " + tag) + text);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Depth-first, pre-order search that checks the root itself first; returns the first view of
     * the type, or null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Draws a circle on the overlay as a finger would.
     */
    private static void drawCircle(View overlay) {
        long down = SystemClock.uptimeMillis();
        // Sends 33 events 20 ms apart on a circle of radius 150 centred at (200, 300): DOWN at i =
        // 0, MOVE for 1 to 31 and UP at 32. Angle 2π at i = 32 brings the stroke back to its start
        // point, and the whole stroke spans 640 ms of event time.
        for (int i = 0; i <= 32; i++) {
            double angle = 2 * Math.PI * i / 32;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 32 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action,
                    (float) (200 + 150 * Math.cos(angle)), (float) (300 + 150 * Math.sin(angle)), 0);
            overlay.dispatchTouchEvent(event);
            // Returns the event to the MotionEvent pool once dispatch has finished with it.
            event.recycle();
        }
    }

    private void printHits(AdServer server) throws InterruptedException {
        // Real sleep so that tracking requests sent from other threads reach the server before its
        // hits are read.
        Thread.sleep(500);
        for (String hit : server.getHits()) {
            if (hit.startsWith("GET /track/") && !hit.contains("network-event")) {
                System.out.println("   server: " + hit);
            }
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().start();
        // Set before any SDK call below, so every run talks to the local server.
        System.setProperty(AdManager.SERVER_PROPERTY, server.getBaseUrl());
        // Granted up front so the vibration checked at 1 s in the first run is not refused for
        // lack of permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.VIBRATE");
        // Every data source gets the same info, 10,000 ms long and 100 ms to prepare, so the clock
        // steps below place playback at known points.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });

        System.out.println("-- played to the end, with a gesture prompt at 2 s, mute, the extra action and the click-through");
        ActivityController<TellalinAdActivity> controller = show("plain-app", "level-end");
        View screen = controller.get().getWindow().getDecorView();
        // From here the run advances 1000 + 1200 + 1600 + 800 = 4600 ms before printing the
        // position. The vibrator is checked near 1 s and the overlay after the 2 s prompt.
        idle(1000);
        System.out.println("vibrating at 1 s: " + shadowOf((android.os.Vibrator) controller.get().getSystemService(VIBRATOR)).isVibrating());
        idle(1200);
        GestureOverlayView overlay = find(screen, GestureOverlayView.class);
        // Counts as playing only when the video layout is in the tree and the first fragment, cast
        // to the player fragment, reports isPlaying().
        System.out.println("gesture prompt shown: " + (overlay != null) + ", video playing: "
                + (find(screen, TellalinVideoLayout.class) != null && ((BaseVideoFragment) controller.get().getFragmentManager()
                .getFragments().get(0)).isPlaying()));
        drawCircle(overlay);
        // Gives the drawn gesture time to be handled before the mute click.
        idle(1600);
        screen.findViewWithTag("tellalin_tag_mute_button").performClick();
        idle(800);
        System.out.println("the player at " + ((BaseVideoFragment) controller.get().getFragmentManager().getFragments().get(0))
                .getCurrentPosition() + " ms:");
        describe(screen, "   ");
        ((ViewGroup) screen.findViewWithTag("tellalin_tag_extra_actions")).getChildAt(0).performClick();
        // The extra action and the click-through each start an activity on the ad activity; its
        // shadow hands back the intent's data URL.
        System.out.println("the extra action opened " + shadowOf(controller.get()).getNextStartedActivity().getDataString());
        screen.findViewWithTag("tellalin_tag_clickthrough_button").performClick();
        System.out.println("the click-through opened " + shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Takes the activity through pause and resume, as if the app went to the background and
        // back.
        controller.pause().resume();
        // With about 4.7 s of the 10 s video used, 8000 more ms carries the clock past the end
        // before await("closed").
        idle(8000);
        await("closed");
        printHits(server);

        System.out.println("-- skipped after the confirmation dialog");
        heard.clear();
        controller = show("plain-app", "bonus");
        System.out.println("(the gesture prompt at 2 s is left to time out)");
        // Checks every 500 ms, at most 40 times (20 s of clock), until the skip button is visible.
        for (int i = 0; i < 40 && controller.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_skip_button")
                .getVisibility() != View.VISIBLE; i++) {
            idle(500);
        }
        controller.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_skip_button").performClick();
        // The confirmation the skip click opened; its positive button confirms the skip.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("closed");

        System.out.println("-- skipped with feedback from the info pop-up");
        heard.clear();
        controller = show("plain-app", "feedback");
        screen = controller.get().getWindow().getDecorView();
        idle(1000);
        // The info button opens the pop-up whose reason, comment and suggestion fields are filled
        // directly before submitting.
        screen.findViewWithTag("tellalin_tag_trigger_info_button").performClick();
        ((TextView) screen.findViewWithTag("tellalin_tag_feedback_reason")).setText("seen it before");
        ((TextView) screen.findViewWithTag("tellalin_tag_feedback_comment")).setText("too long");
        ((TextView) screen.findViewWithTag("tellalin_tag_feedback_suggestion")).setText("shorter cut");
        screen.findViewWithTag("tellalin_tag_submit_feedback").performClick();
        await("closed");
        // Real sleep so the feedback POST reaches the server before its hits are listed.
        Thread.sleep(300);
        for (String hit : server.getHits()) {
            if (hit.startsWith("POST /track/feedback")) {
                System.out.println("   server: " + hit);
            }
        }

        System.out.println("-- with a start and an end card");
        heard.clear();
        controller = show("demo-app", "shop");
        // Up to 50 steps of 500 ms wait for "displayed", which here comes only after the start
        // card; 11,000 ms then covers the 10 s video.
        for (int i = 0; i < 50 && !heard.contains("displayed"); i++) {
            idle(500);
            Thread.sleep(20);
        }
        idle(11000);
        for (int i = 0; i < 50 && !heard.contains("closed"); i++) {
            idle(500);
            Thread.sleep(20);
        }
        printHits(server);
        // Count of reports the analytics class collected over all runs.
        System.out.println("Moat reported " + MoatAnalytics.getReports().size() + " lines");
        server.stop();
    }
}
