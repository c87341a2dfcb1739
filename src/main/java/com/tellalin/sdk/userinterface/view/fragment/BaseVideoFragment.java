/*
 * Runs a video ad as a fragment. The presenter builds the layout and receives the MediaPlayer, and
 * it calls back through the VideoContract.VideoView methods to change views, start or pause
 * playback and report the ad's progress. MediaPlayer events go straight to the presenter, and the
 * prepared flag guards every player call that is only valid after preparing. Gestures, Moat
 * tracking and an optional overlay are layered on top. Progress reaches the activity only when it
 * is a TellalinAdActivity. setAd, or a TellalinAdActivity host, must supply the campaign before
 * onCreateView.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatTracker;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.gesture.GestureManager;
import com.tellalin.sdk.models.HotspotModel;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.card.VideoAdPresenter;
import com.tellalin.sdk.userinterface.card.VideoContract;
import com.tellalin.sdk.userinterface.view.layout.TellalinCustomPlayButton;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;

import java.io.IOException;

/**
 * Plays a video ad full screen: the MediaPlayer renders into the player layout that the presenter
 * creates, the presenter decides what the controls show, and the ad's progress goes to the
 * hosting TellalinAdActivity.
 */
public class BaseVideoFragment extends Fragment implements VideoContract.VideoView, View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    /**
     * These views all get this fragment as their click listener and are enabled or disabled
     * together. Each tag must exist in the layout, because the lookups are not null-checked.
     */
    private static final String[] CONTROL_TAGS = {"tellalin_tag_mute_button", "tellalin_tag_trigger_info_button",
            "tellalin_tag_skip_button", "tellalin_tag_clickthrough_button", "tellalin_tag_player_container_ad"};

    /**
     * Created in onCreateView. Any method that uses it needs the view to have been created.
     */
    protected VideoAdPresenter playerController;
    protected AdCampaign adCampaign;
    protected AdNetworkInfo adNetworkInfo;
    protected AdConfig adConfig;
    protected String campaignId;
    protected TellalinVideoLayout playerView;
    protected MediaPlayer mediaPlayer;
    /**
     * Created with the fragment. Its handler calls still need playerController and mediaPlayer to
     * exist.
     */
    protected final EventHandler eventHandler = new EventHandler();
    private WebView overlay;
    /**
     * True only between onPrepared and the next setVideoUri or error. Reads of position and
     * duration return 0 outside that window, and start does nothing.
     */
    private boolean prepared;
    /**
     * Set on the first start and never cleared, so later prepares skip the Moat setup.
     */
    private boolean playbackStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No setAd call has supplied an ad, so the fragment must be hosted by a
        // TellalinAdActivity. The cast fails otherwise.
        if (adCampaign == null) {
            TellalinAdActivity activity = (TellalinAdActivity) getActivity();
            setAd(activity.getAdCampaign(), activity.getAdNetworkInfo(), activity.getAdConfig());
        }
        // A new presenter is built each time the view is created. It holds this fragment as its
        // view.
        playerController = new VideoAdPresenter(getActivity(), this, adCampaign, adNetworkInfo, adConfig);
        // The view returned by the presenter's shouldVibrate() is the player layout, and it must
        // be a TellalinVideoLayout.
        playerView = (TellalinVideoLayout) playerController.shouldVibrate();
        for (String tag : CONTROL_TAGS) {
            playerView.findViewWithTag(tag).setOnClickListener(this);
        }
        ((TellalinCustomPlayButton) playerView.findViewWithTag("tellalin_tag_os_play_image")).setPlaybackControl(
                new TellalinCustomPlayButton.PlayButtonListener() {
                    @Override
                    public void onStateSelected(int state) {
                        // The play icon (state 2) of a paused ad plays it again.
                        if (state == 2) {
                            playerController.setPlayImageState(1);
                        }
                        playerController.onViewClicked(playerView.findViewWithTag("tellalin_tag_os_play_image"));
                    }
                });
        // The info pop-up collects the user's skip feedback and skips with it.
        playerView.findViewWithTag("tellalin_tag_submit_feedback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerController.submitSkipFeedback(getText("tellalin_tag_feedback_reason"),
                        getText("tellalin_tag_feedback_comment"), getText("tellalin_tag_feedback_suggestion"));
            }
        });
        // Runs after playerView is set, because it registers on the layout's surface and hands the
        // player to the presenter.
        initPlayer();
        playerView.getTellalinVideoView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onVideoTouch(event);
                // Returning false leaves the touch to the video view's normal handling after
                // onVideoTouch has seen it.
                return false;
            }
        });
        setupGestures();
        return playerView;
    }

    /**
     * The ad to play; a full-screen ad takes it from its TellalinAdActivity, an out-stream ad is
     * handed it before its view is created.
     */
    public void setAd(AdCampaign campaign, AdNetworkInfo networkInfo, AdConfig config) {
        this.adCampaign = campaign;
        this.adNetworkInfo = networkInfo;
        this.adConfig = config;
        // campaign must not be null here, since its offer id is read at once.
        this.campaignId = campaign.getOfferId();
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /**
     * Starts the video; a full-screen ad starts as soon as its view exists, an out-stream ad when
     * its host says it is in view.
     */
    public void startPlayback() {
        playerController.play();
    }

    public void pausePlayback() {
        playerController.pausePlayer();
    }

    public void setViewVisibility(String tag, int visibility) {
        setVisibility(tag, visibility);
    }

    /**
     * Creates the player, which draws on the layout's surface.
     */
    public void initPlayer() {
        mediaPlayer = new MediaPlayer();
        setupMediaPlayer();
        // Runs after the listeners are set, so the presenter receives a fully wired player.
        eventHandler.onPlayerCreated();
        playerView.getTellalinVideoView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player only gets a display once the surface exists. A video prepared earlier
                // has nowhere to draw until then.
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    protected void setupMediaPlayer() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    /**
     * Swaps in a caller's player with the same listeners. onDestroy releases whichever player is
     * current.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        setupMediaPlayer();
        eventHandler.onPlayerCreated();
    }

    /**
     * A touch on the video; the flat player needs none, its clicks go to the container.
     */
    protected void onVideoTouch(MotionEvent event) {
    }

    /**
     * What the player's variants ask of the screen.
     */
    protected class EventHandler {

        public void onPlayerCreated() {
            playerController.attachPlayer(mediaPlayer);
        }

        public void prepareForVideo() {
            setVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        }

        public void openUrl(String url) {
            // The video is paused before the click is handled, so it does not keep playing behind
            // the opened link.
            playerController.pausePlayer();
            playerController.handleClick(url, AdType.AD_TYPE_TELLALIN);
        }
    }

    /**
     * The campaign's gesture prompts are shown over the player while the video plays; a campaign
     * without gestures clears the prompts the last campaign left.
     */
    private void setupGestures() {
        String gestures = adCampaign.getGestures();
        // The engine comes from the AdManager instance, so each fragment replaces its parent view
        // and callback.
        GestureManager gestureManager = AdManager.getInstance().getImmersionEngine();
        gestureManager.setParentView(playerView);
        gestureManager.setCallback(new GestureManager.GestureCallback() {
            @Override
            public void onInitialized() {
                Logger.i("gestures ready");
            }

            @Override
            public void onInitFailed(String message) {
                Logger.e(message);
            }

            @Override
            public void onGestureListening() {
                // Playback stops while the engine waits for the user's gesture.
                playerController.pausePlayer();
            }

            @Override
            public void onGestureSuccess(String gestureName) {
                Logger.i("gesture made: " + gestureName);
            }

            @Override
            public void onGestureFailure(String gestureName) {
                Logger.i("gesture missed: " + gestureName);
            }

            @Override
            public void onSessionReset() {
                // The resume is posted to the layout's thread, whatever thread the engine reports
                // the reset from.
                playerView.post(new Runnable() {
                    @Override
                    public void run() {
                        playerController.resumePlayer();
                    }
                });
            }
        });
        // A campaign without gestures passes a configuration with an empty "gt" object.
        gestureManager.initGestures(gestures == null ? "{\"gt\": {}}" : gestures, adCampaign.getOfferId());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setText("tellalin_tag_branding_button", playerController.getBrandingText());
        if (adCampaign.is360()) {
            playerController.loadHotspots();
        }
        // Any other out-stream type waits for the host to call startPlayback.
        if (adConfig.outStreamVideoType == OutStreamVideoType.NONE) {
            startPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        playerController.pausePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first prepare there is nothing to resume. onPrepared lets the presenter take
        // over then.
        if (prepared) {
            playerController.resumePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer stops first so no tick reaches a released presenter. The MediaPlayer is
        // released last.
        playerController.stopTimer();
        playerController.release();
        mediaPlayer.release();
    }

    /**
     * Back is the skip control: it does what a tap on the skip button does, while that shows.
     */
    public void onBackPressed() {
        View skip = playerView.findViewWithTag("tellalin_tag_skip_button");
        // A hidden or disabled skip button makes back do nothing here.
        if (skip.getVisibility() == View.VISIBLE && skip.isEnabled()) {
            playerController.onViewClicked(skip);
        }
    }

    @Override
    public void onClick(View view) {
        playerController.onViewClicked(view);
    }

    /**
     * Moat tracks the video from its first prepare, before the presenter reports its start.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Set before the presenter hears of it, so the start, getDuration and getCurrentPosition
        // calls it makes see a prepared player.
        prepared = true;
        MoatTracker tracker = MoatTrackerManager.getInstance().getTracker();
        // Without a Moat tracker, or on a prepare after playback has started, only the presenter
        // is told.
        if (!playbackStarted && tracker != null) {
            tracker.prepareVideoTracker(adCampaign);
            tracker.startVideoTracking(getActivity(), playerView, adCampaign, player.getDuration());
        }
        playerController.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The timer stops before the presenter handles completion, so no further progress tick
        // follows it.
        playerController.stopTimer();
        playerController.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.e("media player error " + what + "/" + extra);
        // Clearing prepared makes position, duration and isPlaying fall back to 0 or false until a
        // new source is prepared.
        prepared = false;
        playerController.onPlayError();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        // Every info code goes to the presenter. Returning false leaves MediaPlayer's own handling
        // unchanged.
        playerController.onBufferingEvent(what);
        return false;
    }

    @Override
    public void setVisibility(String tag, int visibility) {
        View view = playerView.findViewWithTag(tag);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The progress bar takes a fraction from 0 to 1 and the play button a state number; other views
     * show the text.
     */
    @Override
    public void setText(String tag, String text) {
        View view = playerView.findViewWithTag(tag);
        // With a progress bar whose maximum is 1000, "0.25" sets 250. A play button takes "2" as
        // state 2. Text that does not parse throws NumberFormatException.
        if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgress((int) (Float.parseFloat(text) * ((ProgressBar) view).getMax()));
        } else if (view instanceof TellalinCustomPlayButton) {
            ((TellalinCustomPlayButton) view).setState(Integer.parseInt(text));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    private String getText(String tag) {
        // The tagged view must be a TextView.
        return ((TextView) playerView.findViewWithTag(tag)).getText().toString();
    }

    @Override
    public void setMuteState(boolean muted) {
        ((TextView) playerView.findViewWithTag("tellalin_tag_mute_button")).setText(muted ? "Unmute" : "Mute");
    }

    @Override
    public void setVolume(float left, float right) {
        // MediaPlayer takes each channel's volume as a scalar from 0.0 to 1.0.
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        for (String tag : CONTROL_TAGS) {
            playerView.findViewWithTag(tag).setEnabled(enabled);
        }
    }

    @Override
    public boolean hasExtraActionViews() {
        return ((LinearLayout) playerView.findViewWithTag("tellalin_tag_extra_actions")).getChildCount() > 0;
    }

    @Override
    public void addExtraActionView(View view) {
        ((LinearLayout) playerView.findViewWithTag("tellalin_tag_extra_actions")).addView(view);
    }

    /**
     * A flat video has no hotspots; the 360° player places them.
     */
    @Override
    public void addHotspot(HotspotModel hotspot) {
        Logger.i("hotspot " + hotspot.getId() + " ignored by the flat player");
    }

    @Override
    public void setVideoUri(Uri uri) throws IOException {
        // prepared is cleared before the reset, so no call reads the player while it is idle.
        // prepareAsync returns at once, and onPrepared sets the flag again.
        prepared = false;
        mediaPlayer.reset();
        mediaPlayer.setDataSource(getActivity(), uri);
        mediaPlayer.prepareAsync();
    }

    /**
     * Playing runs the presenter's timer for the time left, which drives the progress, skip and
     * quartile updates.
     */
    @Override
    public void start() {
        // A start that arrives before preparing is dropped, not queued.
        if (!prepared) {
            return;
        }
        mediaPlayer.start();
        playbackStarted = true;
        // The timer gets the time left. A 30000 ms video at 12000 ms runs 18000 ms, and max keeps
        // the value from going below 0. Mode 3 is passed through to the presenter.
        playerController.startTimerInMode(Math.max(getDuration() - getCurrentPosition(), 0), 3);
    }

    @Override
    public void pause() {
        // pause on a player that is unprepared or not playing is skipped. The timer is stopped in
        // every case.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playerController.stopTimer();
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public boolean hasPlaybackStarted() {
        return playbackStarted;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 before preparing and after an error.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getPlayImageState() {
        return playerView.getOSPlayButton().getState();
    }

    @Override
    public boolean isInfoPopupVisible() {
        return playerView.findViewWithTag("tellalin_tag_info_pop_up").getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isViewabilityCheckEnabled() {
        return Store.getInstance(getActivity()).isTrackViewability();
    }

    @Override
    public void showIdleMessage(String message) {
        setText("tellalin_tag_device_idle", message);
    }

    @Override
    public void showOverlay(String overlayUrl, String baseUrl) {
        overlay = new WebView(getActivity());
        // A colour of 0 is fully transparent, so the video shows around the image.
        overlay.setBackgroundColor(0);
        // The overlay is an image scaled to the full width. The base URL resolves a relative
        // overlay URL.
        overlay.loadDataWithBaseURL(baseUrl, "<img src='" + overlayUrl + "' width='100%'>", "text/html", "UTF-8", null);
        playerView.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void removeCardView() {
        // Does nothing when no overlay is shown. The web view is destroyed once removed.
        if (overlay != null) {
            playerView.removeView(overlay);
            overlay.destroy();
            overlay = null;
        }
    }

    private void report(final AdType adType, final String event, final boolean flag) {
        // Progress is reported only to a TellalinAdActivity. In any other host these reports are
        // dropped.
        if (!(getActivity() instanceof TellalinAdActivity)) {
            return;
        }
        final TellalinAdActivity activity = (TellalinAdActivity) getActivity();
        // The listener calls can come from any thread, so each report is handed to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each event string picks one activity callback. The flag is used only by
                // "closed", and an unknown string does nothing.
                if ("displayed".equals(event)) {
                    activity.onAdDisplayed(adType);
                } else if ("closed".equals(event)) {
                    activity.onAdClosed(adType, flag);
                } else if ("completed".equals(event)) {
                    activity.onAdCompleted(adType);
                } else if ("failed".equals(event)) {
                    activity.onAdFailed(adType);
                } else if ("rewarded".equals(event)) {
                    activity.onAdRewarded(adType);
                } else if ("skipped".equals(event)) {
                    activity.onAdSkipped(adType);
                }
            }
        });
    }

    @Override
    public void onAdDisplayed() {
        // Every report from this fragment is for the ad itself, never for a start or end card.
        report(AdType.AD_TYPE_TELLALIN, "displayed", false);
    }

    @Override
    public void onAdClosed(boolean isGratify) {
        report(AdType.AD_TYPE_TELLALIN, "closed", isGratify);
    }

    @Override
    public void onAdCompleted() {
        report(AdType.AD_TYPE_TELLALIN, "completed", false);
    }

    @Override
    public void onAdFailed() {
        report(AdType.AD_TYPE_TELLALIN, "failed", false);
    }

    @Override
    public void onAdRewarded() {
        report(AdType.AD_TYPE_TELLALIN, "rewarded", false);
    }

    @Override
    public void onAdSkipped() {
        report(AdType.AD_TYPE_TELLALIN, "skipped", false);
    }
}
