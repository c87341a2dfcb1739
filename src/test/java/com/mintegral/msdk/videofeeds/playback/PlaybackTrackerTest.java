/*
 * Robolectric tests that feed PlaybackTracker player callbacks, then check what the listener
 * heard, which URLs a local AdServer received and which rows reached the shared report and
 * campaign_impression tables. Requests and some writes happen off the test thread, so the tests
 * poll the server or the table before asserting. A fresh AdServer runs for each test.
 */
package com.mintegral.msdk.videofeeds.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mintegral.msdk.base.db.CommonDatabaseHelper;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.videocommon.download.CampaignDownloadTask;
import com.mintegral.msdk.videofeeds.store.VideoFeedsStore;
import com.tellalin.stubs.AdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTrackerTest {

    private AdServer server;
    private final List<String> heard = new ArrayList<>();
    private final PlaybackListener listener = new PlaybackListener() {
        @Override
        public void onPlayError(String errorMessage) {
            heard.add("error " + errorMessage);
        }

        @Override
        public void onImpression() {
            heard.add("impression");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Points the impression, only-impression and notice URLs at the server so their hits can be
     * counted; tImp is set as given.
     */
    private CampaignEx campaign(int tImp) {
        CampaignEx campaign = new CampaignEx();
        campaign.setId("c1");
        campaign.setTImp(tImp);
        campaign.setImpressionURL(server.getBaseUrl() + "/track/impression");
        campaign.setOnlyImpressionURL(server.getBaseUrl() + "/track/only");
        campaign.setNoticeUrl(server.getBaseUrl() + "/track/notice");
        return campaign;
    }

    /**
     * Returns the first column of each row as text from the SDK's shared database, and closes the
     * cursor before returning.
     */
    private List<String> rows(String sql) {
        Cursor cursor = CommonDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        cursor.close();
        return rows;
    }

    /**
     * Polls for up to 100 rounds of 50 ms, about 5 seconds, and returns early once count hits have
     * arrived; it never fails itself, so the asserts after it do the checking.
     */
    private void awaitHits(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.getHits().size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void playerCallbacksBecomeImpressionTimedUrlsAndPlayEvents() throws Exception {
        CampaignEx campaign = campaign(5);
        Map<Integer, String> timed = new HashMap<>();
        // The test expects this map to be empty at the end, so each timed entry must be removed as
        // it fires.
        timed.put(5, server.getBaseUrl() + "/track/at5");
        timed.put(3, server.getBaseUrl() + "/track/at3");
        campaign.setAdvImpList(timed);
        CampaignDownloadTask task = new CampaignDownloadTask();
        PlaybackTracker tracker = new PlaybackTracker(task, RuntimeEnvironment.getApplication(), campaign, "unit1", listener);

        // The first progress call sends nothing yet, but it marks the download task as in use.
        tracker.onPlayProgress(9, 10);
        assertTrue(heard.isEmpty());
        assertTrue(task.isInUse());
        tracker.onPlayProgress(5, 10);
        // Repeated, completed and after-completion calls must not send any URL twice, since
        // exactly four hits are expected.
        tracker.onPlayProgress(5, 10);
        tracker.onPlayProgress(3, 10);
        tracker.onPlayCompleted();
        tracker.onPlayProgress(10, 10);
        tracker.onPlayProgress(9, 10);
        tracker.onPlayCompleted();
        awaitHits(4);

        assertEquals(Arrays.asList("impression"), heard);
        List<String> hits = server.getHits();
        assertEquals(4, hits.size());
        assertTrue(hits.containsAll(Arrays.asList("GET /track/impression", "GET /track/only", "GET /track/at5", "GET /track/at3")));
        assertTrue(timed.isEmpty());
        // Four play_event rows for this campaign and unit, in id order, carry types 1 to 4.
        assertEquals(Arrays.asList("cid=c1&type=1&unit_id=unit1", "cid=c1&type=2&unit_id=unit1",
                "cid=c1&type=3&unit_id=unit1", "cid=c1&type=4&unit_id=unit1"),
                rows("SELECT reason FROM report WHERE key = 'play_event' AND reason LIKE '%unit1' ORDER BY id"));
        assertEquals(Arrays.asList("c1"), VideoFeedsStore.shownCampaigns.get("unit1"));
        assertTrue(VideoFeedsStore.onlyImpressionTimes.containsKey(campaign.getOnlyImpressionURL()));
        // The campaign_impression row appears asynchronously, so this polls for up to 5 seconds
        // before checking that exactly one exists.
        for (int i = 0; i < 100 && rows("SELECT campaign_id FROM campaign_impression WHERE campaign_id = 'c1'").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, rows("SELECT campaign_id FROM campaign_impression WHERE campaign_id = 'c1'").size());
    }

    @Test
    public void impressionFiresAtDurationWhenShorterAndUrlListIsSentOnce() throws Exception {
        CampaignEx campaign = campaign(5);
        campaign.setId("c2");
        campaign.setImpressionURL(null);
        campaign.setOnlyImpressionURL(null);
        campaign.setAdUrlList(Arrays.asList(server.getBaseUrl() + "/track/a", server.getBaseUrl() + "/track/b"));
        PlaybackTracker tracker = new PlaybackTracker(null, RuntimeEnvironment.getApplication(), campaign, "unit2", listener);

        // The duration 3 is shorter than tImp 5, yet the impression is still expected exactly once
        // within these calls.
        tracker.onPlayProgress(4, 3);
        tracker.onPlayProgress(3, 3);
        tracker.onPlayProgress(2, 3);
        awaitHits(2);
        // The extra 200 ms gives any duplicate request time to arrive, so a count of two shows
        // each listed URL went out once.
        Thread.sleep(200);

        assertEquals(Arrays.asList("impression"), heard);
        assertEquals(2, server.getHits().size());
        assertTrue(server.getHits().containsAll(Arrays.asList("GET /track/a", "GET /track/b")));
    }

    @Test
    public void errorsReachListenerOnceButWriteARowEachTime() {
        CampaignEx campaign = campaign(0);
        PlaybackTracker tracker = new PlaybackTracker(null, RuntimeEnvironment.getApplication(), campaign, "unit3", listener);

        // The buffering call reaches the listener as "player buffer timeout"; after it, only the
        // first onPlayError message is forwarded.
        tracker.OnBufferingStart("slow");
        tracker.onPlayError("decode failed");
        tracker.onPlayError("");
        // With the notice URL cleared, the next report row uses the click URL instead.
        campaign.setNoticeUrl(null);
        campaign.setClickURL("http://click");
        tracker.onPlayError("decode failed again");

        assertEquals(Arrays.asList("error player buffer timeout", "error decode failed"), heard);
        // There are only two rows because the empty message and the buffering call add none under
        // this key.
        assertEquals(Arrays.asList(server.getBaseUrl() + "/track/notice decode failed", "http://click decode failed again"),
                rows("SELECT url || ' ' || reason FROM report WHERE key = '2000024' ORDER BY id"));
    }
}
