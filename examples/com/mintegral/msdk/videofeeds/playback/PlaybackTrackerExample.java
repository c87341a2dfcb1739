/*
 * Builds a campaign whose tracking URLs all point at the loopback server, then drives a
 * PlaybackTracker through the callbacks a player would make. There are two full passes of start,
 * six progress ticks and completion, then one error. The listener prints what the feed hears. The
 * test then waits for the server to log tracking requests and dumps the report table from the
 * shared database.
 */
package com.mintegral.msdk.videofeeds.playback;

import android.database.Cursor;

import com.mintegral.msdk.base.db.CommonDatabaseHelper;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.videocommon.download.CampaignDownloadTask;
import com.tellalin.stubs.AdServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a video player's part: plays a 6-second campaign twice through the tracker's player
 * callbacks, then fails once, and prints what the feed hears, what the server received and the
 * report rows written.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTrackerExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().start();
        CampaignEx campaign = new CampaignEx();
        campaign.setId("campaign-42");
        campaign.setTImp(4);
        campaign.setImpressionURL(server.getBaseUrl() + "/track/impression?cid=42");
        campaign.setOnlyImpressionURL(server.getBaseUrl() + "/track/only-impression?cid=42");
        campaign.setNoticeUrl(server.getBaseUrl() + "/track/notice?cid=42");
        // One extra tracking URL, keyed by 3, which the tracker may fire once playback reaches
        // that key.
        Map<Integer, String> timed = new HashMap<>();
        timed.put(3, server.getBaseUrl() + "/track/third-party?at=3");
        campaign.setAdvImpList(timed);

        PlaybackTracker tracker = new PlaybackTracker(new CampaignDownloadTask(), RuntimeEnvironment.getApplication(),
                campaign, "feed-unit", new PlaybackListener() {
                    @Override
                    public void onPlayError(String errorMessage) {
                        System.out.println("feed: play error " + errorMessage);
                    }

                    @Override
                    public void onImpression() {
                        System.out.println("feed: impression");
                    }
                });
        // Two identical passes show whether impressions and timed trackers fire again on a replay
        // or only once.
        for (int pass = 0; pass < 2; pass++) {
            tracker.onPlayStarted(6);
            // The first argument counts down 6, 5, ..., 1 against a total of 6, so each pass makes
            // six progress calls and never reports 0.
            for (int countdown = 6; countdown > 0; countdown--) {
                tracker.onPlayProgress(countdown, 6);
            }
            tracker.onPlayCompleted();
        }
        // A single error after both completed passes; the listener prints it under "play error".
        tracker.onPlayError("MEDIA_ERROR_IO");

        // Tracking requests may land after the calls return, so this polls up to 100 times at 50
        // ms (about 5 s) until at least three hits arrive, then prints whatever came.
        for (int i = 0; i < 100 && server.getHits().size() < 3; i++) {
            Thread.sleep(50);
        }
        System.out.println("server received: " + server.getHits());
        // Reads back the report table through the shared database helper, ordered by id.
        Cursor rows = CommonDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT key, reason FROM report ORDER BY id", null);
        while (rows.moveToNext()) {
            System.out.println("report row: " + rows.getString(0) + " " + rows.getString(1));
        }
        rows.close();
        server.stop();
    }
}
