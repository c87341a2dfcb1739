/*
 * Turns player callbacks for one video-feed campaign into reports: impression and third-party
 * tracking URLs, numbered play events through VideoReporter, and error records written to the
 * report database. The constructor captures the campaign's timed tracking map, a cache manager and
 * the report DAO. onPlayProgress drives most of the work, while onPlayCompleted and onPlayError
 * finish or interrupt it. Boolean flags shared across these callbacks keep each report to one
 * send. playFinished, set by the first completion, switches later progress ticks from first-play
 * reporting to replay reporting; impressions are also recorded in VideoFeedsStore and, on a
 * background thread, in the impression table.
 */
package com.mintegral.msdk.videofeeds.playback;

import android.content.Context;
import android.text.TextUtils;

import com.mintegral.msdk.base.common.cache.CacheManager;
import com.mintegral.msdk.base.db.CampaignImpressionDao;
import com.mintegral.msdk.base.db.CommonDatabaseHelper;
import com.mintegral.msdk.base.db.ReportDao;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.entity.ReportData;
import com.mintegral.msdk.base.utils.DeviceUtils;
import com.mintegral.msdk.base.utils.SdkLog;
import com.mintegral.msdk.click.ClickTracker;
import com.mintegral.msdk.playercommon.PlayerStateListener;
import com.mintegral.msdk.videocommon.download.CampaignDownloadTask;
import com.mintegral.msdk.videocommon.report.VideoReporter;
import com.mintegral.msdk.videofeeds.store.VideoFeedsStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlaybackTracker implements PlayerStateListener {

    private static final String          TAG      = "com.mintegral.msdk.videofeeds.c.a";
    private CampaignDownloadTask downloadListener;
    private CacheManager cacheManager;
    private CampaignEx                      campaign;
    private Context                         context;
    private PlaybackListener                listener;
    /**
     * Timed third-party URLs keyed by a countdown value; onPlayProgress removes each entry through
     * its iterator once it fires, so the map shrinks during playback.
     */
    private Map<Integer, String>            impressionUrlMap;
    private ReportDao                       reporter;
    private String                          unitId;

    /**
     * Set by the first onPlayCompleted and never cleared; once true, onPlayProgress skips
     * impression and third-party reporting and reports replays instead.
     */
    private boolean                         playFinished;
    private boolean                         startReported;
    /**
     * True from the replay event sent on a progress tick after completion until the next
     * onPlayCompleted, which clears it so each replay is reported once.
     */
    private boolean                         resumeReported;
    /**
     * Only the first error of this tracker reaches the listener; nothing resets this flag.
     */
    private boolean                         errorReported;
    private boolean                         impressionReported;
    private boolean                         adUrlsReported;

    public PlaybackTracker() {

    }

    public PlaybackTracker(CampaignDownloadTask downloadListener, Context context,
                           CampaignEx campaign, String unitId, PlaybackListener listener) {
        this.downloadListener = downloadListener;
        this.context = context;
        this.campaign = campaign;
        this.unitId = unitId;
        this.listener = listener;

        // With a null context the cache manager and report DAO stay null, which later turns off
        // third-party URL tracking and error records.
        if (context != null) {
            this.cacheManager = new CacheManager(context);
            this.reporter = ReportDao.getInstance(CommonDatabaseHelper.getInstance(context));
        }
        if (campaign != null) {
            this.impressionUrlMap = campaign.getAdvImpList();
        }

    }

    public final PlaybackListener getListener() {
        return this.listener;
    }

    @Override
    public void onPlayStarted(int duration) { SdkLog.debug(TAG, "onPlayStarted");}

    /**
     * A buffering start is passed to the listener as a play error with a fixed message, and it
     * neither checks nor sets errorReported.
     */
    @Override
    public void OnBufferingStart(String message) {
        if (this.listener != null) {
            this.listener.onPlayError("player buffer timeout");
        }
        SdkLog.debug(TAG, "onBufferTimeOut");}

    @Override
    public void OnBufferingEnd() {}

    @Override
    public void onPlayCompleted() {
        SdkLog.debug(TAG, "onPlayCompleted");
        // The first completion sends event 2 and marks the play finished; the return keeps it from
        // also being treated as the end of a replay.
        if (!this.playFinished) {
            VideoReporter.reportPlayEvent(this.context, this.campaign, 2, this.unitId);
            this.playFinished = true;
            return;
        }
        // Later completions send event 4 only after a replay was reported. A progress tick after
        // the first end sends 3 and sets resumeReported; this sends 4 and clears it, so the next
        // replay can send 3 again.
        if (this.resumeReported) {
            VideoReporter.reportPlayEvent(this.context, this.campaign, 4, this.unitId);
            this.resumeReported = false;
        }
    }

    @Override
    public void onPlayError(String errorMessage) {
        if (this.listener != null && !this.errorReported) {
            this.listener.onPlayError(errorMessage);
            this.errorReported = true;
        }
        SdkLog.debug(TAG, "onPlayError errorStr:" + errorMessage);

        // The download task is marked in use on every error, whether or not the listener was
        // notified.
        if (this.downloadListener != null) {
            this.downloadListener.setInUse(true);
        }

        try {
            // A record needs a campaign, a context and a non-empty message. It carries the network
            // type code and name, and the campaign's notice URL, or its click URL when the notice
            // URL is null.
            if (this.campaign != null && !TextUtils.isEmpty(errorMessage) && this.context != null) {
                int n = DeviceUtils.getNetworkType(this.context);
                ReportData reportData;
                reportData = new ReportData("2000024", n, this.campaign.getNoticeUrl() != null? this.campaign.getNoticeUrl():this.campaign.getClickURL(), errorMessage, DeviceUtils.getNetworkTypeName(this.context, n));
                if (this.reporter != null) {
                    this.reporter.insert(reportData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaySetDataSourceError(String errorMessage) {}

    @Override
    public void onPlayProgressMS(int currentMs, int durationMs) {
        SdkLog.debug(TAG, "onPlayProgressMS");
    }

    @Override
    public void onPlayProgress(final int timeCountDown, int duration) {

        try {
            // Impression and third-party reporting belong to the first play only; once
            // playFinished is set, both blocks are skipped.
            if (this.playFinished) {
            } else {
                /**
                 * 处理曝光上报
                 */

                try {
                    if (!this.impressionReported && this.campaign != null) {
                        // With a nonzero TImp the impression fires on the tick whose countdown
                        // equals the smaller of TImp and duration, and only on an exact match.
                        // Example: TImp 5 and duration 3 give min 3, so it fires when
                        // timeCountDown is 3.
                        if (this.campaign.getTImp() != 0) {
                            final int min = Math.min(this.campaign.getTImp(), duration);

                            if (timeCountDown == min) {
                                reportImpression(campaign);
                                reportOnlyImpression(campaign);
                                if (listener != null) {
                                    listener.onImpression();
                                }
                                this.impressionReported = true;
                            }
                        } else {
                            // A TImp of 0 fires the impression on the first progress tick of the
                            // first play.
                            reportImpression(campaign);
                            reportOnlyImpression(campaign);
                            this.impressionReported = true;
                            if (listener != null) {
                                listener.onImpression();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                /**
                 * 处理第三方上报
                 */

                try {
                    if (this.campaign != null) {
                        // Each timed entry fires on the tick whose countdown equals its key and is
                        // then removed, so a repeated countdown value cannot send it twice.
                        // Entries with an empty URL stay in the map, and so does every entry when
                        // cacheManager is null.
                        if (this.impressionUrlMap != null && this.impressionUrlMap.size() > 0) {
                            Iterator<Map.Entry<Integer, String>> iterator = this.impressionUrlMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Integer, String> entry = iterator.next();
                                Integer advTimeInterval = entry.getKey();
                                String advUrl = entry.getValue();
                                if (timeCountDown == advTimeInterval.intValue()) {
                                    if (this.cacheManager != null && !TextUtils.isEmpty(advUrl)) {
                                        ClickTracker.trackUrl(this.context, this.campaign, this.unitId, advUrl, false, false);
                                        iterator.remove();
                                    }
                                }
                            }
                        } else {
                            // Without timed entries the whole ad URL list is sent at once, guarded
                            // by adUrlsReported. Because fired entries are removed above, this
                            // branch also runs on ticks after the timed map has emptied.
                            if (this.campaign.getAdUrlList() != null && this.campaign.getAdUrlList().size() > 0) {
                                if (!this.adUrlsReported) {
                                    List<String> adUrls = this.campaign.getAdUrlList();
                                    Iterator<String> adUrlIterator = adUrls.iterator();
                                    while (adUrlIterator.hasNext()) {
                                        String adUrl = adUrlIterator.next();
                                        if (this.cacheManager != null && !TextUtils.isEmpty(adUrl)) {
                                            ClickTracker.trackUrl(this.context, this.campaign, this.unitId, adUrl, false, true);
                                        }
                                    }
                                    this.adUrlsReported = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            SdkLog.debug(TAG, "onPlayStarted");

            // The first tick sends event 1 once; ticks after the first completion send event 3
            // once per replay.
            if (!this.playFinished) {
                if (!this.startReported) {
                    VideoReporter.reportPlayEvent(this.context, this.campaign, 1, this.unitId);
                    this.startReported = true;
                }
            } else if (!this.resumeReported) {
                VideoReporter.reportPlayEvent(this.context, this.campaign, 3, this.unitId);
                this.resumeReported = true;
            }

            // The download task is marked in use on every progress tick.
            if (this.downloadListener != null) {
                this.downloadListener.setInUse(true);
            }

            SdkLog.debug(TAG, "onPlayProgress timeCountDown:" + timeCountDown);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fires the impression URL and, when one is fired, records this tracker's campaign as shown
     * for the unit in VideoFeedsStore. The database insert below runs whether or not the URL was
     * empty.
     */
    private void reportImpression(final CampaignEx campaignEx) {
        try {
            if (campaignEx != null && !TextUtils.isEmpty(campaignEx.getImpressionURL())) {
                ClickTracker.trackUrl(this.context, campaignEx, this.unitId, campaignEx.getImpressionURL(), false, true);


                // The shown record uses the tracker's campaign field rather than the parameter;
                // both callers pass that same field.
                CampaignEx ca = this.campaign;
                try {
                    if (VideoFeedsStore.shownCampaigns != null && ca != null && !TextUtils.isEmpty(
                            this.unitId) && ca != null && !TextUtils.isEmpty(
                            ca.getId())) {
                        VideoFeedsStore.recordShown(this.unitId, ca.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The impression row is inserted on a new thread, so the player callback goes on
            // without waiting for the database; a failed insert is only logged.
            if (campaignEx != null) {
                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (PlaybackTracker.this.context != null) {
                                CampaignImpressionDao.getInstance(CommonDatabaseHelper.getInstance(PlaybackTracker.this.context)).insertImpression(campaignEx.getId());
                            }
                        } catch (Exception e) {
                            SdkLog.error(PlaybackTracker.TAG, "campain can't insert db");
                        }
                    }
                })).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current time for the only-impression URL in VideoFeedsStore before tracking it;
     * nothing is sent when the URL is empty or that map is null.
     */
    private void reportOnlyImpression(CampaignEx campaignEx) {
        try {
            if (campaignEx != null && !TextUtils.isEmpty(campaignEx.getOnlyImpressionURL()) && VideoFeedsStore.onlyImpressionTimes
                    != null) {
                VideoFeedsStore.onlyImpressionTimes
                        .put(campaignEx.getOnlyImpressionURL(), Long.valueOf(System.currentTimeMillis()));
                ClickTracker.trackUrl(this.context, campaignEx, this.unitId, campaignEx.getOnlyImpressionURL(), false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
