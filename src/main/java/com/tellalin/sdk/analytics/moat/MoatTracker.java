/*
 * Wraps the Moat SDK for one campaign. The constructor starts Moat only when its classes can be
 * loaded and the campaign has a partner id, and every other method does nothing until then. Video
 * ads go through prepareVideoTracker, then startVideoTracking, then any number of
 * dispatchVideoEvent and setPlayerVolume calls, then stopVideoTracking, with videoTracking gating
 * the middle steps. Web ads either use the single tracker kept in webAdTracker, or, for banners, a
 * tracker handed back to the caller and later passed to the banner start and stop methods. Each
 * SDK call catches Throwable and only logs it.
 */
package com.tellalin.sdk.analytics.moat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.moat.analytics.mobile.pokk.MoatAdEvent;
import com.moat.analytics.mobile.pokk.MoatAdEventType;
import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.moat.analytics.mobile.pokk.MoatFactory;
import com.moat.analytics.mobile.pokk.MoatOptions;
import com.moat.analytics.mobile.pokk.ReactiveVideoTracker;
import com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin;
import com.moat.analytics.mobile.pokk.TrackerListener;
import com.moat.analytics.mobile.pokk.VideoTrackerListener;
import com.moat.analytics.mobile.pokk.WebAdTracker;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.util.StringHelper;

public class MoatTracker {

    /**
     * Null until initMoat succeeds; every method that uses it checks initialized first.
     */
    private MoatFactory moatFactory;

    /**
     * Set by createWebAdTracker, each call replacing the previous one, and read by
     * startWebAdTracking and stopWebAdTracking.
     */
    private WebAdTracker webAdTracker;

    /**
     * Created by prepareVideoTracker; startVideoTracking does nothing while it is null.
     */
    private ReactiveVideoTracker videoTracker;

    /**
     * True only after Moat has started and the factory exists. MoatTrackerManager reads it to
     * decide whether to build a new tracker.
     */
    public boolean initialized = false;

    /**
     * Holds the result of trackVideoAd. dispatchVideoEvent, setPlayerVolume and stopVideoTracking
     * do nothing while it is false, and startVideoTracking and prepareVideoTracker do nothing
     * while it is true.
     */
    private boolean videoTracking;

    public MoatTracker(@NonNull AdCampaign campaign) {
        initMoat(campaign);
    }

    /**
     * A null campaign or empty partner id leaves initialized false. Moat is started with the
     * Application of the activity AdManager has assigned. initialized is set only after the
     * factory is created, so any Throwable on the way, including linkage errors from the SDK,
     * leaves the tracker unusable rather than half set up.
     */
    private void initMoat(AdCampaign campaign) {
        if (campaign == null) {
            return;
        }
        try {
            if (checkMoatAvailable() && StringHelper.isNotEmpty(campaign.getMoatPartnerId())) {
                Logger.i("Moat Initializing with partner Id "+campaign.getMoatPartnerId());
                MoatOptions options = new MoatOptions();
                options.loggingEnabled = Logger.getShouldLog();
                MoatAnalytics.getInstance()
                    .start(options, AdManager.getInstance().getAssignedActivity().getApplication());

                moatFactory = MoatFactory.create();
                initialized = true;
            }
        } catch (Throwable t) {
            Logger.printStackTrace("Moat Tracker Init Failed",t);
        }
    }

    /**
     * Loads each Moat class the tracker uses, then the support ContextCompat with a
     * checkSelfPermission(Context, String) method, then the Play services advertising id client.
     * log is updated before each stage, so the error message names the stage whose lookup threw.
     */
    private boolean checkMoatAvailable() {
        String log = "MOAT SDK Not Available !";
        try {
            Class.forName("com.moat.analytics.mobile.pokk.MoatFactory");
            Class.forName("com.moat.analytics.mobile.pokk.ReactiveVideoTracker");
            Class.forName("com.moat.analytics.mobile.pokk.WebAdTracker");
            Class.forName("com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAnalytics");
            Class.forName("com.moat.analytics.mobile.pokk.MoatOptions");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAdEvent");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAdEventType");

           log= "MOAT SDK dependent v4 SDK Not Available !";
            // ContextCompat must expose checkSelfPermission
            Class contextCompatClazz = Class.forName("android.support.v4.content.ContextCompat");
            if(contextCompatClazz!=null) {
                // getDeclaredMethod throws NoSuchMethodException when the method is absent, which
                // the catch below turns into false.
                contextCompatClazz.getDeclaredMethod("checkSelfPermission", Context.class, String.class);
            }
            log= "MOAT SDK dependent play services Not Available !";
             // MOAT Advertising Id Check
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            return true;
        } catch (Throwable e) {
            Logger.e(log);
            return false;
        }
    }

    /**
     * Listeners are removed before tracking stops. videoTracking is cleared only when all three
     * calls succeed; if one throws, it stays true and the video gates stay open.
     */
    public void stopVideoTracking() {
        if (initialized && videoTracking) {
            Logger.i("Moat VideoAd stopTracking");
            try {
                videoTracker.removeListener();
                videoTracker.removeVideoListener();
                videoTracker.stopTracking();
                videoTracking = false;
            } catch (Throwable e) {
                Logger.printStackTrace("Moat stopTracking Failed",e);
            }
        }
    }

    /**
     * Needs prepareVideoTracker to have built videoTracker, and no video tracking in progress. The
     * tracking listener is attached before trackVideoAd so it is in place when tracking begins.
     * trackVideoAd's boolean becomes videoTracking, so a false result leaves later video calls as
     * no-ops. The campaign's Moat id map and vastResourceId are passed to Moat unchanged.
     */
    public void startVideoTracking(Context context, View videoView, AdCampaign campaign, int vastResourceId) {
        if (campaign==null) {
            return;
        }
        if (initialized && StringHelper.isNotEmpty(campaign.getMoatPartnerId()) && !videoTracking && videoTracker != null) {
            try {
                videoTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingFailedToStart(String key) {
                        Logger.i("Moat VideoAd onTrackingFailedToStart: " + key);
                    }

                    @Override
                    public void onTrackingStarted(String key) {
                        Logger.i("Moat VideoAd onTrackingStarted: " + key);
                    }

                    @Override
                    public void onTrackingStopped(String key) {
                        Logger.i("Moat VideoAd onTrackingStopped: " + key);
                    }
                });
                videoTracking = videoTracker.trackVideoAd(campaign.getMoatAdIds(), vastResourceId, videoView);
                videoTracker.setVideoListener(new VideoTrackerListener() {
                    @Override
                    public void onVideoEventReported(MoatAdEventType adEventType) {
                        if (adEventType != null) {
                            Logger.i("Moat VideoAd onVideoEventReported: " + adEventType.toString());
                        }
                    }
                });
                Logger.d("Moat VideoAd Tracking : " + videoTracking);
            } catch (Throwable e) {
                Logger.printStackTrace("Moat VideoAd Tracker Failed",e);
            }
        }
    }

    /**
     * Converts the SDK's own event to the Moat type, keeping media_in_ms as the playhead. Dispatch
     * is posted to the UI thread, so context must be a TellalinAdActivity. Any other Context throws
     * ClassCastException, which is caught and logged, and the event is dropped. A null context
     * drops the event silently.
     */
    public void dispatchVideoEvent(Context context, VideoAdEvent event, final int media_in_ms) {
        if (initialized && videoTracking) {
            // Event types without a case here leave moatEvent null and are not dispatched.
            MoatAdEvent moatEvent = null;
            switch (event) {
                case AD_EVT_FIRST_QUARTILE:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, media_in_ms);
                    break;
                case AD_EVT_MID_POINT:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, media_in_ms);
                    break;
                case AD_EVT_THIRD_QUARTILE:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, media_in_ms);
                    break;
                case AD_EVT_COMPLETE:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, media_in_ms);
                    break;
                case AD_EVT_PAUSED:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, media_in_ms);
                    break;
                case AD_EVT_PLAYING:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, media_in_ms);
                    break;
                case AD_EVT_START:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_START, media_in_ms);
                    break;
                case AD_EVT_STOPPED:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, media_in_ms);
                    break;
                case AD_EVT_SKIPPED:
                    moatEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_SKIPPED, media_in_ms);
                    break;
            }
            if (moatEvent != null) {
                Logger.i("Moat VideoAd dispatchEvent " + event);
                if (context != null) {
                    try {
                        // moatEvent is reassigned in the switch, so a final copy is needed for the
                        // anonymous Runnable to capture it. videoTracker, by contrast, is read
                        // from the field when the Runnable runs.
                        final MoatAdEvent pendingEvent = moatEvent;
                        ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    videoTracker.dispatchEvent(pendingEvent);
                                } catch (Throwable e) {
                                    Logger.printStackTrace("Moat dispatchEvent Failed",e);
                                }
                            }
                        });
                    } catch (Throwable e) {
                        Logger.printStackTrace("Moat dispatchEvent Failed",e);
                    }
                }
            }
        }
    }

    /**
     * Only builds the tracker and attaches a logging listener; Moat does not track until
     * startWebAdTracking is called. If createWebAdTracker throws, the field keeps its previous
     * value.
     */
    public void createWebAdTracker(WebView webView,@NonNull AdCampaign campaign) {
        if (initialized && StringHelper.isNotEmpty(campaign.getMoatPartnerId())) {
            try {
                Logger.i("Moat WebViewAd Event");
                webAdTracker = moatFactory.createWebAdTracker(webView);
                webAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingFailedToStart(String key) {
                        Logger.i("Moat WebViewAd onTrackingFailedToStart: " + key);
                    }

                    @Override
                    public void onTrackingStarted(String key) {
                        Logger.i("Moat WebViewAd onTrackingStarted: " + key);
                    }

                    @Override
                    public void onTrackingStopped(String key) {
                        Logger.i("Moat WebViewAd onTrackingStopped: " + key);
                    }
                });
            } catch (Throwable t) {
                Logger.printStackTrace("Moat WebViewAd Tracker Failed",t);
            }
        }
    }

    /**
     * Acts on a tracker the caller got from createBannerWebAdTracker; a null tracker or an
     * uninitialized instance makes this a no-op.
     */
    public void stopBannerWebAdTracking(WebAdTracker tracker) {
        if (initialized && tracker != null) {
            Logger.i("Moat Banner WebViewAd Stop Tracking");
            try {
                tracker.removeListener();
                tracker.stopTracking();
            } catch (Throwable t) {
                Logger.printStackTrace("Moat Banner stopWebViewAdTracking Failed",t);
            }
        }
    }

    /**
     * Skipped while a video is being tracked, so a running tracker is not replaced mid-playback.
     * Otherwise each call builds a new tracker for the campaign's partner id, replacing any
     * earlier one.
     */
    public void prepareVideoTracker(AdCampaign campaign) {
        if (campaign==null) {
            return;
        }
        if (initialized && StringHelper.isNotEmpty(campaign.getMoatPartnerId()) && !videoTracking) {
            try {
                Logger.i("Moat VideoAd Prepared Event");
                videoTracker = moatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(campaign.getMoatPartnerId()));
            } catch (Throwable t) {
                Logger.printStackTrace("Moat VideoAd Tracker Failed",t);
            }
        }

    }

    /**
     * Maps the mute flag to Moat's muted or unmuted volume constant; ignored unless a video is
     * being tracked.
     */
    public void setPlayerVolume(boolean videoMute) {
        if (initialized && videoTracking) {
            double playerVolume = MoatAdEvent.VOLUME_UNMUTED;
            if (videoMute) {
                playerVolume = MoatAdEvent.VOLUME_MUTED;
            }
            Logger.i("Moat VideoAd setPlayerVolume");
            try {
                videoTracker.setPlayerVolume(playerVolume);
            } catch (Throwable e) {
                Logger.printStackTrace("Moat setPlayerVolume Failed",e);
            }
        }
    }

    /**
     * Unlike createWebAdTracker, the tracker is not stored in this object, so several banners can
     * each hold their own. The caller passes it to startBannerWebAdTracking and
     * stopBannerWebAdTracking. Returns null when not initialized, when the partner id is empty, or
     * when creation or listener setup throws.
     */
    public WebAdTracker createBannerWebAdTracker(WebView webView, @NonNull AdCampaign campaign) {
        if (initialized && StringHelper.isNotEmpty(campaign.getMoatPartnerId())) {
            try {
                Logger.i("Moat Banner WebViewAd Event");
                WebAdTracker bannerTracker = moatFactory.createWebAdTracker(webView);
                bannerTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingFailedToStart(String key) {
                        Logger.i("Moat Banner WebViewAd onTrackingFailedToStart: " + key);
                    }

                    @Override
                    public void onTrackingStarted(String key) {
                        Logger.i("Moat Banner WebViewAd onTrackingStarted: " + key);
                    }

                    @Override
                    public void onTrackingStopped(String key) {
                        Logger.i("Moat Banner WebViewAd onTrackingStopped: " + key);
                    }
                });
                return bannerTracker;
            } catch (Throwable t) {
                Logger.printStackTrace("Moat WebViewAd Tracker Failed",t);
            }
        }
        return null;
    }

    /**
     * Stops the tracker from createWebAdTracker; does nothing if none was created.
     */
    public void stopWebAdTracking() {
        if (initialized && webAdTracker != null) {
            Logger.i("Moat WebViewAd stop tracking");
            try {
                webAdTracker.removeListener();
                webAdTracker.stopTracking();
            } catch (Throwable t) {
                Logger.printStackTrace("Moat stopWebViewAdTracking Failed",t);
            }
        }
    }

    public void startBannerWebAdTracking(WebAdTracker tracker) {
        if (initialized && tracker != null) {
            Logger.i("Moat Banner WebViewAd start tracking");
            try {
                tracker.startTracking();
                Logger.d("Moat Banner WebViewAd Tracking : Started");
            } catch (Throwable t) {
                Logger.printStackTrace("Moat Banner WebViewAd Tracker Failed",t);
            }
        }
    }

    /**
     * Starts the tracker kept by createWebAdTracker, which must be called first or this does
     * nothing.
     */
    public void startWebAdTracking() {
        if (initialized && webAdTracker != null) {
            Logger.i("Moat WebViewAd Start tracking");
            try {
                webAdTracker.startTracking();
                Logger.d("Moat WebViewAd Tracking : Started");
            } catch (Throwable t) {
                Logger.printStackTrace("Moat WebViewAd Tracker Failed",t);
            }
        }
    }
}
