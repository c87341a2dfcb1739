/*
 * Plays the app's side of out-stream video in three hosts: a slot inside a ScrollView, row 1 of a
 * ListView, and a WebView whose page script is replayed by calling the agent bridge directly. For
 * each host it starts a fresh activity, sets the config, caches a screen and shows the ad with the
 * shared delegate. It then scrolls the host and fires the view tree's scroll dispatch so the SDK
 * can pause or resume, reading the player fragment's state before and after. The media shadow
 * reports 6-second clips.
 */
package com.tellalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.osvad.OsvadAgent;
import com.tellalin.sdk.userinterface.view.fragment.BaseVideoFragment;
import com.tellalin.stubs.AdServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the app's part for out-stream video: places a cached video in a view group of a scrolling
 * screen, in a list row and in a web page's ad slot (sending the page script's reports as the page
 * would), scrolls it out and back, and prints what the delegate receives.
 */
@RunWith(RobolectricTestRunner.class)
public class TellalinOutStreamExample {

    /**
     * Every delegate line in arrival order.
     */
    private final List<String> heard = new ArrayList<>();

    private final TellalinAds.OSAds.OSAdsDelegate delegate = new TellalinAds.OSAds.OSAdsDelegate() {
        public void osAdCompleted(String campaignId) { print("completed " + campaignId); }
        public void osAdClosed(String campaignId) { print("closed " + campaignId); }
        public void osAdFailed(String campaignId, String error) { print("failed " + campaignId + ": " + error); }
    };

    /**
     * Records the line and prints it.
     */
    private void print(String line) {
        heard.add(line);
        System.out.println("app heard: " + line);
    }

    /**
     * Advances the main looper's clock by millis, running the tasks due in that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Caches one non-rewarded video for screen and waits for it. It polls up to 300 times at 50 ms
     * of looper time plus 10 ms of sleep and returns even if caching never completes.
     */
    private void cache(Activity activity, String screen) throws InterruptedException {
        final boolean[] cached = {false};
        // Replaces the video delegate each time, so only this call's completion sets its own flag.
        TellalinAds.VideoAd.setDelegate(new TellalinAdsDelegateAdapter() {
            @Override
            public void videoAdCachingCompleted(String cachedScreen, boolean rewarded, double reward) {
                cached[0] = true;
            }
        });
        TellalinAds.VideoAd.cacheNonRewarded(screen);
        for (int i = 0; i < 300 && !cached[0]; i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric does not dispatch scroll listeners when a view scrolls, so this calls the
     * ViewTreeObserver's non-public dispatchOnScrollChanged by reflection, then idles 100 ms for
     * the SDK's reaction.
     */
    private static void scrolled(View view) throws Exception {
        Method dispatch = view.getViewTreeObserver().getClass().getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
        idle(100);
    }

    /**
     * Assumes the ad's player is the activity's first fragment; this throws if no fragment has
     * been added.
     */
    private static BaseVideoFragment player(Activity activity) {
        return (BaseVideoFragment) activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().start();
        System.setProperty(AdManager.SERVER_PROPERTY, server.getBaseUrl());
        // Each media source reports 6000 ms, so idling 6 s after the checks lets each clip end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(6000, 100);
            }
        });

        System.out.println("-- in a view group of a scrolling screen");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout slot = new FrameLayout(activity);
        // A 300 px ad slot above a 3000 px filler; scrolling to y 2000 takes the slot fully out of
        // view, and y 0 brings it back.
        column.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3000));
        scroll.addView(column);
        activity.setContentView(scroll);
        TellalinAds.setTellalinConfig("feed-app", "demo-key", activity);
        cache(activity, "feed");
        TellalinAds.OSAds.showInViewGroup("feed", activity, slot, delegate);
        // 1.5 s of looper time lets playback start before the position is read.
        idle(1500);
        System.out.println("playing in view: " + player(activity).isPlaying() + " at " + player(activity).getCurrentPosition() + " ms");
        // Moves the content only; the scrolled call below makes the SDK notice it.
        scroll.scrollTo(0, 2000);
        scrolled(scroll);
        System.out.println("scrolled away, playing: " + player(activity).isPlaying());
        scroll.scrollTo(0, 0);
        scrolled(scroll);
        System.out.println("scrolled back, playing: " + player(activity).isPlaying());
        // Plays the clip out so the delegate reports its end before the next section.
        idle(6000);

        System.out.println("-- in a list row, closed with its skip button");
        // A new activity per section, so views and fragments from the previous one do not carry
        // over.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add("Story " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        activity.setContentView(list);
        TellalinAds.setTellalinConfig("feed-app", "demo-key", activity);
        cache(activity, "list");
        // The ad goes into row 1 of 30 text rows.
        TellalinAds.OSAds.showInList("list", activity, list, 1, delegate);
        idle(4000);
        System.out.println("ad row playing: " + player(activity).isPlaying() + " at " + player(activity).getCurrentPosition() + " ms");
        // Finds the skip button by its tag in the whole window.
        activity.getWindow().getDecorView().findViewWithTag("tellalin_tag_skip_button").performClick();
        // Skipping asks for confirmation through an AlertDialog, and its positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("skip asks: " + shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        System.out.println("-- in a web page's ad slot");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page must be an EngineWebView for the agent bridge to be attached.
        WebView page = new EngineWebView(activity);
        activity.setContentView(page);
        TellalinAds.setTellalinConfig("feed-app", "demo-key", activity);
        cache(activity, "article");
        TellalinAds.OSAds.showInWebView("article", activity, page, delegate);
        // Fetches the JavaScript interface the SDK registered under OsvadAgent.BRIDGE, so the test
        // can call it as the page script would.
        OsvadAgent agent = (OsvadAgent) shadowOf(page).getJavascriptInterface(OsvadAgent.BRIDGE);
        agent.ready();
        idle(200);
        // Shows the script the agent evaluated in the page after ready().
        System.out.println("agent asked the page: " + shadowOf(page).getLastEvaluatedJavascript());
        agent.resized(0, 40, 320, 180, 1f);
        idle(200);
        // The page reports the slot again once it has laid it out.
        agent.resized(0, 40, 320, 180, 1f);
        idle(1500);
        System.out.println("slot in view, playing: " + player(activity).isPlaying());
        // Scrolls the web page 1000 px down, past the slot the page reported.
        page.scrollTo(0, 1000);
        scrolled(page);
        System.out.println("page scrolled past the slot, playing: " + player(activity).isPlaying());
        page.scrollTo(0, 0);
        scrolled(page);
        System.out.println("page scrolled back, playing: " + player(activity).isPlaying());
        idle(6000);

        System.out.println("-- a screen with nothing cached");
        // A screen that was never cached, so the delegate's failure path is exercised; idling lets
        // it arrive.
        TellalinAds.OSAds.showInViewGroup("nothing", activity, new FrameLayout(activity), delegate);
        idle(200);
        server.stop();
    }

    /**
     * A video delegate that ignores everything but what an override takes.
     */
    private static class TellalinAdsDelegateAdapter implements TellalinAds.VideoAd.VideoAdDelegate {
        public void videoAdCachingCompleted(String screen, boolean isRewarded, double reward) { }
        public void videoAdCachingFailed(String screen, boolean isRewarded, String errorMessage) { }
        public void videoAdDisplayed(String screen, boolean isRewarded) { }
        public void videoAdFailedToShow(String screen, boolean isRewarded, String errorMessage) { }
        public void videoAdClosed(String screen, boolean isRewarded) { }
        public void videoAdSkipped(String screen, boolean isRewarded) { }
        public void videoAdCompleted(String screen, boolean isRewarded) { }
        public void videoAdGratified(String screen, boolean isRewarded, double reward) { }
    }
}
