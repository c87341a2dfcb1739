/*
 * Robolectric tests of out-stream ads shown inside the app's own views: a slot in a scroll view, a
 * row in a list and an area on a web page. Each test caches a non-rewarded video for one screen
 * and shows it with a delegate that logs the campaign id for each event. Time is driven by the
 * main looper clock. Playback must follow visibility, pausing when the slot scrolls away and
 * resuming when it returns. Each ending reaches the delegate as completed, closed or failed.
 */
package com.tellalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.osvad.OsvadAgent;
import com.tellalin.sdk.userinterface.view.fragment.BaseVideoFragment;
import com.tellalin.sdk.userinterface.view.fragment.OutStreamAdFragment;
import com.tellalin.stubs.AdServer;

import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TellalinOutStreamTest {

    private static AdServer server;
    /**
     * The same static log the caching tests use, so setUp clears it before each test.
     */
    private final List<String> heard = TellalinAdsCachingTest.heard;
    private Activity activity;
    private final TellalinAds.OSAds.OSAdsDelegate delegate = new TellalinAds.OSAds.OSAdsDelegate() {
        public void osAdCompleted(String campaignId) { heard.add("completed " + campaignId); }
        public void osAdClosed(String campaignId) { heard.add("closed " + campaignId); }
        public void osAdFailed(String campaignId, String error) { heard.add("failed " + campaignId); }
    };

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
    public void setUp() throws Exception {
        heard.clear();
        // Every media source reports 6000 ms of video and 100 ms to prepare, so six more seconds
        // of looper time play an ad to its end.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(6000, 100);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TellalinAds.VideoAd.setDelegate(new TellalinAdsCachingTest.RecordingDelegate());
        TellalinAds.setTellalinConfig("feed-app", "key", activity);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running the tasks that were delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for the first callback, cached or failed, then empties the log so only out-stream
     * events remain. It runs up to 300 rounds of 50 ms of looper time and 10 ms of real time for
     * network threads.
     */
    private void cache(String screen) throws InterruptedException {
        TellalinAds.VideoAd.cacheNonRewarded(screen);
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        heard.clear();
    }

    private void awaitHeard() throws InterruptedException {
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    /**
     * Assumes the ad's player is the first fragment of the host activity.
     */
    private BaseVideoFragment player() {
        return (BaseVideoFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static void scrolled(View view) throws Exception {
        // Calls the observer's non-public dispatchOnScrollChanged so scroll listeners run at once,
        // then lets the work they posted run.
        Method dispatch = view.getViewTreeObserver().getClass().getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
        idle(100);
    }

    @Test
    public void viewGroupAdPlaysInViewPausesScrolledAwayAndCompletes() throws Exception {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout slot = new FrameLayout(activity);
        // The 300 px slot sits above 3000 px of filler, so scrolling to 2000 puts it wholly out of
        // view.
        column.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3000));
        scroll.addView(column);
        activity.setContentView(scroll);
        cache("os-feed");
        TellalinAds.OSAds.showInViewGroup("os-feed", activity, slot, delegate);
        // 1500 ms covers the 100 ms prepare delay and the start of playback.
        idle(1500);
        assertTrue(player().isPlaying());
        scroll.scrollTo(0, 2000);
        scrolled(scroll);
        assertFalse(player().isPlaying());
        scroll.scrollTo(0, 0);
        scrolled(scroll);
        assertTrue(player().isPlaying());
        idle(6000);
        awaitHeard();

        // 7100 is the campaign id the delegate receives for this ad.
        assertEquals(Arrays.asList("completed 7100"), heard);
    }

    @Test
    public void listRowAdClosesWithSkipAndUncachedScreenFails() throws Exception {
        ListView list = new ListView(activity);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Rows alternate between stories and polls, giving two view types for recycling.
            rows.add(i % 2 == 0 ? "Story " + i : "Poll " + i);
        }
        BaseAdapter storiesAndPolls = new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int pos) { return rows.get(pos); }
            public long getItemId(int pos) { return pos; }
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int pos) { return rows.get(pos).startsWith("Poll") ? 1 : 0; }
            public View getView(int pos, View row, ViewGroup parent) {
                // A recycled row is reused as it is. The assertion fails if the list hands a row
                // of one type to the other, for example after the ad row is inserted.
                TextView view = row != null ? (TextView) row : getItemViewType(pos) == 0 ? new TextView(activity) : new CheckBox(activity);
                assertEquals(getItemViewType(pos) == 1, view instanceof CheckBox);
                view.setText(rows.get(pos));
                return view;
            }
        };
        list.setAdapter(storiesAndPolls);
        activity.setContentView(list);
        cache("os-list");
        TellalinAds.OSAds.showInList("os-list", activity, list, 1, delegate);
        idle(4000);
        rows.add(0, "Breaking story");
        storiesAndPolls.notifyDataSetChanged();
        idle(200);
        // 30 rows, one inserted story and the ad row give 32.
        assertEquals(32, list.getAdapter().getCount());
        // The new story takes the top row, so the ad has not moved to position 0 after the data
        // change.
        assertEquals("Breaking story", ((TextView) list.getChildAt(0)).getText().toString());
        // Skip asks for confirmation, and the positive button closes the ad.
        activity.getWindow().getDecorView().findViewWithTag("tellalin_tag_skip_button").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHeard();
        // A screen with nothing cached fails, and the screen name takes the place of a campaign
        // id.
        TellalinAds.OSAds.showInViewGroup("never-cached", activity, new FrameLayout(activity), delegate);
        idle(200);

        assertEquals(Arrays.asList("closed 7100", "failed never-cached"), heard);
    }

    @Test
    public void pausedByItsClickThroughTheAdPlaysAgainFromThePlayButton() throws Exception {
        Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/track/feed-landing?offer=7100"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Registering a handler for the landing intent lets the click-through start an activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(landing, browser);
        FrameLayout slot = new FrameLayout(activity);
        activity.setContentView(slot);
        cache("os-click");
        TellalinAds.OSAds.showInViewGroup("os-click", activity, slot, delegate);
        idle(1500);
        slot.findViewWithTag("tellalin_tag_clickthrough_button").performClick();
        // The click-through pauses playback, and the play image's first child resumes it.
        assertFalse(player().isPlaying());
        ((ViewGroup) slot.findViewWithTag("tellalin_tag_os_play_image")).getChildAt(0).performClick();

        assertTrue(player().isPlaying());
    }

    @Test
    public void aFailedAdLeavesItsSlotOnTheMainThread() throws Exception {
        FrameLayout slot = new FrameLayout(activity);
        activity.setContentView(slot);
        final List<Thread> removedOn = new ArrayList<>();
        // Records the thread of each removal, to show the failed ad's view is removed on the main
        // thread.
        slot.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { }
            public void onChildViewRemoved(View parent, View child) { removedOn.add(Thread.currentThread()); }
        });
        cache("os-error");
        TellalinAds.OSAds.showInViewGroup("os-error", activity, slot, delegate);
        idle(1000);
        // Error code 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN.
        player().onError(null, 1, 0);
        awaitHeard();
        idle(200);

        assertEquals(Arrays.asList("failed 7100"), heard);
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), removedOn);
    }

    @Test
    public void webPageSlotPlaysWhenThePageReportsItInView() throws Exception {
        // EngineWebView gives the page and the ad view real frames.
        WebView page = new EngineWebView(activity);
        activity.setContentView(page);
        cache("os-article");
        TellalinAds.OSAds.showInWebView("os-article", activity, page, delegate);
        // The page's script bridge, called here the way the page would call it.
        OsvadAgent agent = (OsvadAgent) shadowOf(page).getJavascriptInterface(OsvadAgent.BRIDGE);
        agent.ready();
        idle(200);
        agent.resized(0, 40, 320, 180, 1f);
        idle(200);
        agent.resized(0, 40, 320, 180, 1f);
        idle(1500);
        assertTrue(player().isPlaying());
        // With scale 1.5, the 288 by 240 area becomes 432 by 360 pixels.
        agent.resized(16, 120, 288, 240, 1.5f);
        idle(200);
        ViewGroup.LayoutParams slot = ((OutStreamAdFragment) player()).playerLayout.getLayoutParams();
        assertEquals(432, slot.width);
        assertEquals(360, slot.height);
        // Scrolling the page by 1000 moves the area out of view, which must pause playback.
        page.scrollTo(0, 1000);
        scrolled(page);
        assertFalse(player().isPlaying());
    }
}
