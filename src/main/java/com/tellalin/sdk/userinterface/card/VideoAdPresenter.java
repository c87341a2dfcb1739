/*
 * Presents a video ad card and drives its playback. The constructor settles the campaign's skip
 * offset. play() points the player view at either the locally cached file or the streaming URL,
 * and onPrepared(), timer ticks, buffering, viewability and click callbacks then update the
 * controls and fire tracking URLs. Every view change goes through the VideoContract.VideoView by
 * string tags, while the presenter keeps shared state for mute and system volume, the quartile
 * stage, the prepared flag and a playback status list. A typical run is construction, play(),
 * onPrepared(), repeated onTick() calls and then closeVideo(), reached from completion of a non
 * out-stream video, a skip, a feedback submission or a play error.
 */
package com.tellalin.sdk.userinterface.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.analytics.moat.VideoAdEvent;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.immersion.ImmersionHelper;
import com.tellalin.sdk.immersion.ImmersionListener;
import com.tellalin.sdk.listeners.VolumeChangeObserver;
import com.tellalin.sdk.models.ExtraAction;
import com.tellalin.sdk.models.Hotspot;
import com.tellalin.sdk.models.HotspotModel;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.models.SkipFeedback;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.ImageDownloader;
import com.tellalin.sdk.net.NielsenRequest;
import com.tellalin.sdk.net.SkipFeedbackTask;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideo360Layout;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.utils.CampaignReporter;
import com.tellalin.sdk.utils.CardBuilder;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.sdk.utils.FileTypeUtils;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;
import com.tellalin.sdk.utils.ValidationUtils;
import com.tellalin.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the player's playback callback and as the immersion listener registered in onPrepared,
 * so player events and rotation changes both arrive here and end up in the same tracker and view
 * calls.
 */
public class VideoAdPresenter extends BaseCardController implements ImmersionListener, VideoContract.PlaybackCallback {
    // viewability playback states ("1" started, "0" stopped) as a comma separated list
    private StringBuilder playbackStatus = new StringBuilder();
    /**
     * Every control is addressed through this view by a string tag such as
     * "tellalin_tag_skip_button", so a renamed tag silently stops the matching visibility or text
     * update.
     */
    protected VideoContract.VideoView playerView;
    // 0 means played nothing, 1 means first quartile
    // 2 means mid point, 3 means third quartile
    private byte quartileStage = 0;
    /**
     * Read once from AdManager in the constructor, before initialize() runs. It supplies the
     * fallback skip time, the mute and audio switches, and the default dialog, timer and incentive
     * texts used whenever the Store value is empty.
     */
    private TellalinAdViewConfig adViewConfig;
    /**
     * Stays null until the confirmation dialog is first built in onSkipClicked; resumePlayer
     * refuses to start playback while it is showing.
     */
    private Dialog skipDialog = null;
    /**
     * Set at the end of the first onPrepared, so impression, start and creative-view trackers, the
     * Nielsen request and onAdDisplayed happen once even if the player prepares again; play() also
     * fires the play-button tracker only while this is false.
     */
    private boolean prepared = false;
    /**
     * Computed once in the constructor; it chooses between the local file and the campaign form
     * URL in play() and decides whether the buffering bar is shown or hidden.
     */
    private boolean videoCached = false;
    /**
     * Mirrors the player's mute state and is pushed to the view with setMuteState each time it
     * changes; onPrepared applies it to the player volume.
     */
    private boolean muted = false;
    /**
     * Music-stream volume captured when the controls are first set up and refreshed by
     * onVolumeChanged; closeVideo writes it back to the system stream.
     */
    private int savedVolume;
    /**
     * Fetched lazily in updateControls, so toggleMute and onVolumeChanged rely on play() having
     * run first.
     */
    private AudioManager audioManager;
    /**
     * Built in initialize(); it only receives changes between registerObserver and
     * unregisterObserver.
     */
    private VolumeChangeObserver settingsObserver;
    /**
     * Points at this presenter only for non-360 campaigns; onPrepared registers it with
     * ImmersionHelper.listener when it is set.
     */
    private ImmersionListener immersionCallback;
    /**
     * Created and enabled in the constructor for non-360 campaigns, and disabled in release().
     */
    private OrientationListener orientationListener;
    /**
     * The base-class setters run first because initialize() reads the campaign and needs
     * adViewConfig, which is assigned just before it. videoCached is computed last, after the skip
     * time may have been rewritten.
     */
    public VideoAdPresenter(Context context, VideoContract.VideoView playerUi, AdCampaign adCampaign, AdNetworkInfo networkInfo, AdConfig adConfig) {
        super(context);
        super.setAdCampaign(adCampaign);
        super.setNetworkInfo(networkInfo);
        super.setAdConfig(adConfig);
        playerView = playerUi;
        adViewConfig = AdManager.getInstance().getAdPlayerViewConfig();
        initialize();
        // 360 campaigns get no orientation listener and so no immersion callback either.
        if (!campaign.is360()) {
            setupOrientationListener();
        }
        videoCached = FileDeleter.isVideoCached(
                context.getApplicationContext(), campaign, networkInfo);
    }

    /**
     * Assigning immersionCallback here is what later lets onPrepared register this presenter for
     * immersion events.
     */
    private void setupOrientationListener() {
        immersionCallback = this;
        orientationListener = new OrientationListener(context);
        orientationListener.enable();
    }

    /**
     * Normalizes the campaign's skip offset in seconds, logs the result, builds the volume
     * observer and takes the campaign's tracker map.
     */
    private void initialize() {
        Logger.d("is360: " + campaign.is360());
        Logger.d("video skip time is: " + campaign.getSkip());
        String message = "Skip is disabled";
        // A skip of -1 is rewritten to 0, which canSkip treats as not skippable. A skip of 0 takes
        // the configured default when skipping is allowed and the default is above zero, so skip 0
        // with a default of 5 becomes 5. Any other value is kept as it is.
        if (campaign.getSkip() != -1) {
            if (campaign.getSkip() == 0) {
                if (adViewConfig.getShouldAllowSkip() && adViewConfig.getDefaultSkipTime() > 0) {
                    campaign.setSkip(adViewConfig.getDefaultSkipTime());
                    message = "video skip time is set to default skip time: " + campaign.getSkip();
                }
            } else {
                message = "video skip time is set to skip time: " + campaign.getSkip();
            }
        } else {
            campaign.setSkip(0);
        }
        Logger.d(message);

        // The observer forwards every system settings change to onVolumeChanged, which re-reads
        // the music volume.
        settingsObserver = new VolumeChangeObserver(new Handler(),
                new VolumeChangeObserver.OnVolumeChangeListener() {
                    @Override
                    public void onVolumeChanged() {
                        VideoAdPresenter.this.onVolumeChanged();
                    }
                });
        // fireEvent looks up its URLs in this map by event description; without it every tracker
        // call returns early.
        this.eventTrackers = campaign.getTrackers();
    }

    /**
     * True only for a positive skip offset; both the skip countdown in updateProgress and
     * checkAutoSkip depend on it.
     */
    private boolean canSkip() {
        return campaign != null && campaign.getSkip() > 0;
    }

    /**
     * Store value -1 never asks, 1 always asks, and any other value asks only when the ad is
     * rewarded and the view config enables skip confirmation. For example, store 0 on a rewarded
     * ad with confirmation enabled shows the dialog.
     */
    private boolean shouldConfirmSkip() {
        int store = Store.getInstance(context.getApplicationContext()).getSkipConfirmShowDialog();
        return store != -1 && (store == 1 || (getAdConfig().isRewarded && adViewConfig.getShouldSkipConfirm()));
    }

    /**
     * updateControls runs on each play(), so this adds buttons only once; if the view already
     * holds extra-action views it returns without adding any.
     */
    private void addExtraActionButtons() {
        if (campaign.getVideoExtraActions() != null && campaign.getVideoExtraActions().size() >= 1) {
            if (playerView.hasExtraActionViews()) {
                return;
            }
            for (final ExtraAction action : campaign.getVideoExtraActions()) {
                ImageView imageViewAction = new ImageView(context);
                LinearLayout.LayoutParams layoutParameters = null;
                // Phone-class devices get 30 dp square icons and every other device type gets 48
                // dp icons, all with 5 dp side margins and a 2 dp bottom margin.
                if (DeviceInfo.getDeviceType(context.getApplicationContext()).equalsIgnoreCase("PHONE")) {
                    layoutParameters = new LinearLayout.LayoutParams(UrlUtils.dpToPx(context, 30), UrlUtils.dpToPx(context, 30));
                } else {
                    layoutParameters = new LinearLayout.LayoutParams(UrlUtils.dpToPx(context, 48), UrlUtils.dpToPx(context, 48));
                }
                layoutParameters.setMargins(UrlUtils.dpToPx(context, 5), 0, UrlUtils.dpToPx(context, 5), UrlUtils.dpToPx(context, 2));
                imageViewAction.setLayoutParams(layoutParameters);
                // The image view is not added yet; bindExtraAction adds it to the player only once
                // an image is available, locally or after download.
                bindExtraAction(action, imageViewAction);
            }
        }
    }

    /**
     * Sets up control visibility, mute state and extra actions before playback; play() calls it on
     * every run.
     */
    private void updateControls() {
        // For an in-feed video whose play-image state is 3, the controls are left exactly as they
        // are.
        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType && playerView.getPlayImageState() == 3) {
            return;
        }
        // Buffering is only shown when the video streams; a cached file plays without it.
        if (!videoCached) {
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        } else {
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
        // Store value -1 hides the mute button, 1 shows it, and 0 defers to the view config. Any
        // other value leaves the button's visibility unchanged.
        switch (Store.getInstance(context.getApplicationContext()).getShowMute()) {
            case -1:
                playerView.setVisibility("tellalin_tag_mute_button", View.GONE);
                break;
            case 1:
                playerView.setVisibility("tellalin_tag_mute_button", View.VISIBLE);
                break;
            case 0:
                playerView.setVisibility("tellalin_tag_mute_button", adViewConfig.getShouldAllowMute() ? View.VISIBLE : View.GONE);
                break;
        }
        // The info button appears only when feedback is enabled and the video is not in-feed.
        if (shouldShowFeedback() && OutStreamVideoType.IN_FEED != getAdConfig().outStreamVideoType) {
            playerView.setVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            playerView.setVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }
        // Runs on the first call only. The current music volume is saved and, when it is 0, the
        // player starts muted, so a device at volume 0 opens with the mute icon set.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (savedVolume == 0) {
                muted = true;
                playerView.setMuteState(true);
            } else {
                muted = false;
                playerView.setMuteState(false);
            }
        }
        // Disabled audio forces the muted state regardless of the system volume read above.
        if (!adViewConfig.isAudioEnabled()) {
            muted = true;
            playerView.setMuteState(true);
        }
        // The click-through button shows only when the campaign has a click URL; the same URL is
        // opened by onViewClicked.
        if (StringHelper.isNotEmpty(campaign.getVideoClickUrl())) {
            playerView.setVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
        } else {
            playerView.setVisibility("tellalin_tag_clickthrough_button", View.GONE);
        }
        addExtraActionButtons();
        // The play image is shown only for in-feed videos, where resumePlayer also requires its
        // state to be 1.
        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType) {
            playerView.setVisibility("tellalin_tag_os_play_image", View.VISIBLE);
        } else {
            playerView.setVisibility("tellalin_tag_os_play_image", View.GONE);
        }
    }

    /**
     * Handles a skip in one of three ways: refusal when the ad has no positive skip time, a
     * confirmation dialog, or an immediate skip. Both the immediate path and a confirmed dialog
     * fire the skip tracker, dispatch the skipped event, close the video, remove the card view and
     * report the ad closed when the campaign has card 2.
     */
    private void onSkipClicked() {
        if (!canSkip()) {
            Logger.d("Ad cannot be skipped");
        } else if (shouldConfirmSkip()) {
            // Playback pauses before the dialog so the position stays put while the user decides.
            playerView.pause();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Each dialog text is taken from the Store first, then from the view config, and falls
            // back to a built-in English string when both are empty.
            String confirmationMessage = Store.getInstance(context.getApplicationContext()).getSkipConfirmMessage();

            if (!StringHelper.isNotEmpty(confirmationMessage)) {
                confirmationMessage = adViewConfig.getSkipConfirmMessage();
                if (!StringHelper.isNotEmpty(confirmationMessage))
                    confirmationMessage = "Skipping this video will earn you NO rewards. Are you sure?";
            }

            builder.setMessage(confirmationMessage);

            String positiveLabel = Store.getInstance(context.getApplicationContext()).getSkipConfirmYesLabel();

            if (!StringHelper.isNotEmpty(positiveLabel)) {
                positiveLabel = adViewConfig.getSkipConfirmYesLabel();
                if (!StringHelper.isNotEmpty(positiveLabel))
                    positiveLabel = "Yes";
            }

            String negativeLabel = Store.getInstance(context.getApplicationContext()).getSkipConfirmNoLabel();

            if (!StringHelper.isNotEmpty(negativeLabel)) {
                negativeLabel = adViewConfig.getSkipConfirmNoLabel();
                if (!StringHelper.isNotEmpty(negativeLabel))
                    negativeLabel = "No";
            }

            // Confirming skips in the same order as the unconfirmed path below, after dismissing
            // the dialog.
            builder.setPositiveButton(positiveLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Logger.d("video skip confirmed!");
                            fireEvent(TellalinEvents.VIDEO_EVENT_SKIP);
                            MoatTrackerManager.getInstance().getTracker()
                                    .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_SKIPPED,
                                            playerView.getCurrentPosition());
                            // The dialog is dismissed before closeVideo so it is no longer showing
                            // when the card is torn down.
                            skipDialog.dismiss();
                            closeVideo(false);
                            playerView.removeCardView();
                            // adClosed is reported only when the campaign has card 2.
                            if (CardBuilder.hasCard(campaign, 2)) {
                                AdManager.getInstance().adClosed(
                                        getAdConfig(), networkInfo);
                            }
                        }
                    });

            // Declining, cancelling with back, or dismissing while still showing re-enables the
            // controls and resumes playback; resumePlayer still stays put while the dialog reports
            // itself as showing.
            builder.setNegativeButton(negativeLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                            Logger.d("video skip rejected! resuming video...");
                            playerView.setControlsEnabled(true);
                            resumePlayer();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                    Logger.d("video skip rejected! resuming video...");
                    playerView.setControlsEnabled(true);
                    resumePlayer();

                }
            });
            // Dismiss listeners on the builder exist only from API 17, so older devices rely on
            // the button and cancel handlers alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        if (skipDialog.isShowing()) {
                            dialog.dismiss();
                            Logger.d("video skip rejected! resuming video...");
                            playerView.setControlsEnabled(true);
                            resumePlayer();
                        }
                    }
                });
            }
            skipDialog = builder.create();
            // Outside taps cannot cancel the dialog; only its buttons or back can end it.
            skipDialog.setCanceledOnTouchOutside(false);
            // Controls stay locked while the dialog is up so the player cannot be restarted behind
            // it.
            playerView.setControlsEnabled(false);
            skipDialog.show();
        } else {
            // Without confirmation the skip takes effect at once with the same tracking and close
            // calls as a confirmed dialog.
            fireEvent(TellalinEvents.VIDEO_EVENT_SKIP);
            MoatTrackerManager.getInstance().getTracker()
                    .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_SKIPPED, playerView.getCurrentPosition());
            closeVideo(false);
            playerView.removeCardView();
            if (CardBuilder.hasCard(campaign, 2)) {
                AdManager.getInstance().adClosed(
                        getAdConfig(), networkInfo);
            }
        }
    }

    /**
     * Unmuting restores player volume and pushes the system music stream back up; muting only
     * silences the player and leaves the system volume alone. Any failure, including a missing
     * audio manager, is logged as "Mute Failed" and the state stays as it was.
     */
    private void toggleMute() {
        try {
            if (muted) {
                Logger.d("UnMute The Player");
                fireEvent(TellalinEvents.VIDEO_EVENT_UNMUTE);
                playerView.setVolume(1, 1);
                // A saved volume below 3 is raised to 3 on unmute, so a device that was at 0 or 1
                // becomes audible; for example a saved 1 is written as 3.
                if (savedVolume < 3) {
                    savedVolume = 3;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                muted = false;
                playerView.setMuteState(muted);
                MoatTrackerManager.getInstance().getTracker().setPlayerVolume(false);
            } else {
                Logger.d("Mute The Player");
                fireEvent(TellalinEvents.VIDEO_EVENT_MUTE);
                playerView.setVolume(0, 0);
                muted = true;
                playerView.setMuteState(muted);
                MoatTrackerManager.getInstance().getTracker().setPlayerVolume(true);
            }
        } catch (Throwable t) {
            Logger.e("Mute Failed");
        }
    }

    /**
     * Runs on each timer tick while playing. For position 12,500 ms of 30,000 ms, progress is
     * 41.67, the bar gets "0.41666..." and the remaining text is (30000 − 12500) / 1000 = 17
     * seconds. With skip 5 the skip button shows once position reaches 5,000 ms. Exceptions are
     * logged, so one failed tick does not stop later ones.
     */
    private void updateProgress() {
        try {
            int position = playerView.getCurrentPosition();
            int totalDuration = playerView.getDuration();
            // The progress bar receives a fraction from 0 to 1 as text, while prefetchHtmlCard
            // below receives the whole-number percentage.
            float progress = (position / (float) totalDuration) * 100f;
            playerView.setText("tellalin_tag_video_progress_bar",
                    String.valueOf(progress / 100));

            // Integer division truncates, so 17,900 ms left displays as 17.
            int remainingTime = (totalDuration - position) / 1000;
            // Safer to always check for negative values :)
            if (remainingTime < 0) {
                remainingTime = 0;
            }

            playerView.setText("tellalin_tag_tv_total_duration",
                    String.valueOf(remainingTime));

            if (canSkip() && campaign.getSkip() >= 0 && position > 0 && totalDuration > 0) {
                // Past the skip offset the countdown text is replaced by the skip button, and
                // rewarded ads also show the incentive text.
                if (position >= (campaign.getSkip() * 1000)) {
                    playerView.setVisibility("tellalin_tag_skip_text", View.GONE);
                    playerView.setVisibility("tellalin_tag_skip_button", View.VISIBLE);

                    if (getAdConfig().isRewarded) {
                        String message = getIncentiveText();

                        // "##" in the incentive text is replaced by the seconds left in the whole
                        // video, not the seconds until the skip offset.
                        if (message.contains("##")) {
                            message = message.replace("##", String.valueOf(remainingTime));
                        }
                        playerView.setVisibility("tellalin_tag_incent_text", View.VISIBLE);
                        playerView.setText("tellalin_tag_incent_text", message);
                    }
                } else {
                    playerView.setVisibility("tellalin_tag_skip_text", View.VISIBLE);

                    // Seconds until skip, truncated: skip 5 at position 3,200 ms gives (5000 −
                    // 3200) / 1000 = 1, shown in place of "##".
                    int leftSeconds = (campaign.getSkip() * 1000 - position) / 1000;
                    String seekMessage = getSkipTimerText();
                    if (seekMessage.contains("##")) {
                        seekMessage = seekMessage.replace("##", Integer.toString(leftSeconds));
                    }
                    playerView.setText("tellalin_tag_skip_text", seekMessage);
                    playerView.setVisibility("tellalin_tag_skip_button", View.GONE);
                }
            }

            // Passes the truncated percentage, so 41.67 becomes 41.
            prefetchHtmlCard(context, (int) progress);

            // Each call advances at most one quartile because of the else-if chain. If position
            // jumps from 0 to 16,000 of 30,000 ms, the first quartile fires on this tick and the
            // midpoint on the next. With a 30,000 ms video the thresholds are 7,500, 15,000 and
            // 22,500 ms.
            if (quartileStage == 0 && totalDuration > 0
                    && position >= (double) totalDuration * 0.25) {
                Logger.d("Sending first quartile " + "current time " + position
                        + " needed time " + (int) ((double) totalDuration * 0.25));

                quartileStage++;

                fireEvent(TellalinEvents.VIDEO_EVENT_FIRSTQUARTILE);

                MoatTrackerManager
                        .getInstance()
                        .getTracker()
                        .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_FIRST_QUARTILE,
                                position);
            } else if (quartileStage == 1 && totalDuration > 0
                    && position >= (double) totalDuration * 0.5) {
                Logger.d("Sending mid point " + "current time " + position
                        + " needed time " + (int) ((double) totalDuration * 0.5));

                quartileStage++;

                fireEvent(TellalinEvents.VIDEO_EVENT_MIDPOINT);

                MoatTrackerManager
                        .getInstance()
                        .getTracker()
                        .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_MID_POINT,
                                position);
            } else if (quartileStage == 2 && totalDuration > 0
                    && position >= (double) totalDuration * 0.75) {
                Logger.d("Sending third quartile " + "current time "
                        + position + " needed time "
                        + (int) ((double) totalDuration * 0.75));

                quartileStage++;

                fireEvent(TellalinEvents.VIDEO_EVENT_THIRDQUARTILE);

                MoatTrackerManager
                        .getInstance()
                        .getTracker()
                        .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_THIRD_QUARTILE,
                                position);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stores the milliseconds left in the inherited remainingTime field as well as returning them;
     * the buffering handlers pass the result to startTimerInMode.
     */
    private long computeRemainingTime() {
        remainingTime = playerView.getDuration()
                - playerView.getCurrentPosition();
        return remainingTime;
    }

    /**
     * Sends the tracker URLs registered for the event's description. A missing map, a missing list
     * or an empty list sends nothing.
     */
    private void fireEvent(TellalinEvents type) {
        if (null == eventTrackers) {
            return;
        }
        List<String> list = eventTrackers.get(type.getDescription());

        if (null == list)
            return;

        if (list.isEmpty())
            return;

        // Add PlayBack Status if any
        if (type == TellalinEvents.VIDEO_EVENT_CLOSE) {
            // Only the close event substitutes the placeholder, and each changed URL is written
            // back into the list at its index before sending.
            for (int i = 0; i < list.size(); i++) {
                String data = list.get(i);
                if (StringHelper.isNotEmpty(data)) {
                    data = data.trim();
                    if (data.contains("[VIDEO_PLAYBACK_STATUS]")) {
                        // The placeholder receives the builder's current text, including its
                        // trailing comma.
                        data = data.replace("[VIDEO_PLAYBACK_STATUS]", playbackStatus);
                        list.set(i, data);
                    }
                }
            }
        }
        sendTrackingUrls(list);
    }

//  Bind Extra Action Button

    private void bindExtraAction(final ExtraAction action, final ImageView view) {
        // An action without an image URL gets no button at all.
        if (null == action || !StringHelper.isNotEmpty(action.getImageUrl())) {
            Logger.e("Action url is wrong");
        } else {
            String localPath = null;
            try {
                // Any failure to resolve the local image path is logged and treated like a missing
                // file, which leads to the download branch.
                localPath = action.getLocalImagePath(context.getApplicationContext(),
                        FileDeleter.getAssetFolder(AdManager
                                .getInstance().getApplicationId()), networkInfo.getName());
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // A cached local image is used directly and the button appears at once. Otherwise the
            // image is downloaded, and the button is added only on success, so a failed download
            // leaves no button for that action.
            if (StringHelper.isNotEmpty(localPath) && new File(localPath).exists()) {
                view.setImageURI(Uri.parse(localPath));
                playerView.addExtraActionView(view);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            UrlUtils.trackExtraActionClick(context.getApplicationContext(),
                                    action);
                            handleClick(action.getActionUrl(), AdType.AD_TYPE_TELLALIN);
                        } catch (Exception e) {
                            Logger.printStackTrace(
                                    "Could not open video action", e);
                        }
                    }
                });
            } else {
                String extraActionUrl = action.getImageUrl();
                // Downloads start only for URLs that FileTypeUtils accepts as images; other URLs
                // leave the action without a button.
                if (StringHelper.isNotEmpty(extraActionUrl)
                        && FileTypeUtils.isImageUrl(extraActionUrl)) {
                    ImageDownloader task = new ImageDownloader(
                            context.getApplicationContext(), extraActionUrl,
                            new ImageDownloader.Callback() {
                                @Override
                                public void onSuccess(Object result) {
                                    onBitmapLoaded((Bitmap) result);
                                }

                                @Override
                                public void onError(
                                        String exception) {
                                    Logger.d(exception);
                                }

                                // Both branches attach the same click handler, which records the
                                // extra-action click before opening the action URL.
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    playerView.addExtraActionView(view);
                                    view.setImageBitmap(bitmap);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                View v) {
                                            try {
                                                UrlUtils.trackExtraActionClick(
                                                        context.getApplicationContext(), action);
                                                handleClick(
                                                        action.getActionUrl(),
                                                        AdType.AD_TYPE_TELLALIN);
                                            } catch (Exception e) {
                                                Logger.printStackTrace("Could not open video action", e);
                                            }
                                        }
                                    });
                                }
                            });
                    task.execute();
                }
            }
        }
    }

    /**
     * Appends a viewability state followed by a comma, skipping a repeat of the last state. For
     * "1,0," and availability "0", the character before the final comma is "0", so nothing is
     * appended; "1" gives "1,0,1,". The check compares a single character, which fits the "0" and
     * "1" values passed by the viewability handlers.
     */
    private void sendSms(String availability) {
        if ((playbackStatus.length() > 0)
                && (playbackStatus.charAt(playbackStatus.length() - 1) == ',')
                && (availability
                .equals(playbackStatus.substring(playbackStatus.length() - 2,
                        playbackStatus.length() - 1))))
            return;

        // Every entry ends with a comma; closeVideo strips the final one before storing it on the
        // campaign.
        playbackStatus.append(availability).append(",");
    }

    /**
     * Unlike onPrepared, this fires the start trackers with no prepared guard and resets the
     * quartile stage, so quartile events can be sent again after a restart.
     */
    public void onPlaybackStarted() {
        quartileStage = 0;
        MoatTrackerManager.getInstance().getTracker().dispatchVideoEvent(context, VideoAdEvent.AD_EVT_START, playerView.getCurrentPosition());
        fireEvent(TellalinEvents.VIDEO_EVENT_IMPRESSION);
        fireEvent(TellalinEvents.VIDEO_EVENT_START);
        fireEvent(TellalinEvents.VIDEO_EVENT_CREATIVE_VIEW);
        fireEvent(TellalinEvents.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
        fireEvent(TellalinEvents.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);
        if (campaign.getNielsenInfo() != null) {
            new NielsenRequest(context.getApplicationContext(), campaign.getNielsenInfo()).execute();
        }
    }

    /**
     * Empty: progress work happens in onTick, and the video's end is handled by onCompletion.
     */
    @Override
    protected void onTimerFinished() {
    }

    /**
     * Stops the shared immersion listener and the orientation listener; registered observers are
     * removed separately through unregisterObserver.
     */
    public void release() {
        if (ImmersionHelper.listener != null) {
            ImmersionHelper.listener.stop();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }

    }

    /**
     * Builds a new layout on each call: the 360 layout for 360 campaigns, the regular video layout
     * otherwise.
     */
    public View shouldVibrate() {
        if (campaign.is360()) {
            return new TellalinVideo360Layout(context);
        } else {
            return new TellalinVideoLayout(context);
        }
    }

    /**
     * Below 100 percent the buffering bar shows and the progress timer stops, so no progress or
     * quartile updates run while buffering. Percent values above 100 change nothing.
     */
    public void onBufferProgress(int percent) {
        if (percent < 100) {
            Logger.d("Buffering Started");
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (percent == 100) {
            Logger.d("Buffering End");
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            playerView.setVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            // The timer restarts with the milliseconds still left, measured at the moment
            // buffering ends.
            startTimerInMode(computeRemainingTime(), 3);
        }

    }

    /**
     * Progress, skip and quartile updates and immersion activation run only while the player is
     * actually playing, so ticks during a pause change nothing.
     */
    @Override
    protected void onTick(long timeRemaining) {
        if (playerView.isPlaying()) {
            updateProgress();
            AdManager.getInstance().getImmersionEngine().activateAt(playerView.getCurrentPosition());
        }
    }

    /**
     * Dispatches on the clicked view's string tag; tags not listed here are ignored.
     */
    public void onViewClicked(View v) {
        switch ((String) v.getTag()) {
            case "tellalin_tag_os_play_image":
                resumePlayer();
                break;

            case "tellalin_tag_clickthrough_button":
            case "tellalin_tag_player_container_ad":
                // 360 campaigns ignore click-throughs entirely, including the custom click
                // tracker.
                if (campaign.is360()) {
                    return;
                }
                try {
                    String url = campaign.getVideoClickUrl();
                    if (StringHelper.isNotEmpty(url)) {
                        Logger.d("url found, opening it...");
                        // For in-feed videos in play-image state 1, the URL must resolve to an
                        // activity before anything happens. If one resolves, the state becomes 2;
                        // if none does, or the check throws, the click is dropped without
                        // trackers.
                        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType && playerView.getPlayImageState() == 1) {
                            if (StringHelper.isNotEmpty(url)) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));

                                    if (context.getPackageManager()
                                            .resolveActivity(
                                                    intent, 0) != null) {
                                        setPlayImageState(2);
                                    } else {
                                        Logger.i(
                                                "No Activity Found to handle URL "
                                                        + url);
                                        return;
                                    }
                                } catch (Throwable e1) {
                                    Logger.i("No Activity Found to handle URL "
                                            + url);
                                    return;
                                }
                            }
                        }
                        // An in-feed video in state 3 fires no view-click tracker and leaves
                        // playback alone, but the custom click still fires below.
                        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType && playerView.getPlayImageState() == 3) {
                            break;
                        }
                        // Playback pauses before the URL opens, and the view-click tracker fires
                        // only when a URL was present.
                        pausePlayer();
                        handleClick(url, AdType.AD_TYPE_TELLALIN);

                        fireEvent(TellalinEvents.VIDEO_EVENT_VIEW_CLICK);
                    }

                    // The custom click tracker fires for every handled click, even without a click
                    // URL.
                    fireEvent(TellalinEvents.VIDEO_EVENT_CUSTOM_CLICK);
                } catch (Throwable t) {
                    Logger.printStackTrace("Failed to open video click url", t);
                }
                break;

            case "tellalin_tag_mute_button":
                toggleMute();
                break;

            case "tellalin_tag_trigger_info_button":
                // The info popup and the extra actions take turns being visible; opening the popup
                // pauses, and closing it resumes through resumePlayer, which itself refuses while
                // the popup is visible.
                if (!playerView.isInfoPopupVisible()) {
                    playerView.setVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
                    playerView.setVisibility("tellalin_tag_extra_actions", View.GONE);
                    pausePlayer();
                } else {
                    playerView.setVisibility("tellalin_tag_info_pop_up", View.GONE);
                    playerView.setVisibility("tellalin_tag_extra_actions", View.VISIBLE);
                    resumePlayer();
                }
                break;
            case "tellalin_tag_skip_button":
                onSkipClicked();
                break;
        }
    }

    /**
     * Empty numbers do nothing. The number goes through the same handleClick path as click URLs,
     * then the player pauses and the view-click tracker fires.
     */
    public void dialNumber(String number) {
        if (StringHelper.isNotEmpty(number)) {
            try {
                Logger.d("url found, opening it...");
                handleClick(number, AdType.AD_TYPE_TELLALIN);
                playerView.pause();
                fireEvent(TellalinEvents.VIDEO_EVENT_VIEW_CLICK);
            } catch (Throwable t) {
                Logger.printStackTrace(t.getMessage(), t);
            }
        }
    }

    /**
     * Records the skip first and sends the feedback in a background task when possible; in every
     * case it then closes the video, reports adClosed for card 2 campaigns and removes the card
     * view.
     */
    public void submitSkipFeedback(String reason, String comment, String suggestion) {
        fireEvent(TellalinEvents.VIDEO_EVENT_SKIP);
        MoatTrackerManager.getInstance().getTracker()
                .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_SKIPPED,
                        playerView.getCurrentPosition());

        // Without an advertising id no feedback is sent, but the video still closes.
        if (Store.getInstance(context).getAdId().length() == 0) {
            Logger.d("Unable to get advertisingId,will not call submitFeedback api");
        } else {

            SkipFeedback feedback = new SkipFeedback();
            feedback.setComment(comment);
            feedback.setReason(reason);
            feedback.setSuggestion(suggestion);
            feedback.setOfferId(campaign.getOfferId());
            // Skip time is sent in seconds: position 12,345 ms becomes "12.345".
            feedback.setSkipTime(String.valueOf((float) (playerView.getCurrentPosition() * 0.001)));

            SkipFeedbackTask task = new SkipFeedbackTask(context.getApplicationContext(), feedback);
            task.execute();
        }

        closeVideo(false);
        if (CardBuilder.hasCard(campaign, 2)) {
            AdManager.getInstance().adClosed(
                    getAdConfig(), networkInfo);
        }
        playerView.removeCardView();
    }

    /**
     * Always dispatches the stopped event, ends video tracking and stops the timer first, so no
     * tick runs during teardown. hasLaunched also removes the card view at the end.
     */
    public void closeVideo(boolean hasLaunched) {
        Logger.d("Video Closed");
        MoatTrackerManager.getInstance().getTracker()
                .dispatchVideoEvent(context, VideoAdEvent.AD_EVT_STOPPED, playerView.getCurrentPosition());
        MoatTrackerManager.getInstance().getTracker().stopVideoTracking();
        stopTimer();

        // Without a campaign only the player view is told about the close; no files, trackers or
        // volume are touched.
        if (null == campaign) {
            playerView.onAdClosed(hasLaunched);
            return;
        }

        // For other networks, the downloaded video is deleted unless it has to be kept. For Tellalin,
        // a partial watch is rewarded once the position reaches the gratification time in seconds.
        if (!networkInfo.isTellalinNetwork()) {
            try {
                // A throw while resolving or deleting the file is logged and the rest of the close
                // still runs.
                if (!UrlUtils.shouldKeepVideoFile(campaign, networkInfo)) {
                    String videoPath = campaign.getVideoUrl(context,
                            FileDeleter.getVideoFolder(AdManager.getInstance().getApplicationId()), networkInfo.getName());
                    File videoFile = new File(videoPath);
                    FileDeleter.deleteFile(videoFile);
                }
            } catch (Throwable t) {
                Logger.printStackTrace("Close Failed Non Tellalin", t);
            }
        } else {
            if (!campaign.isGratified() && StringHelper.isNotEmpty(campaign.getGratificationMessage())) {
                if (campaign.getGratificationTime() > 0) {
                    // Whole seconds watched are compared with the gratification time: at 15
                    // seconds, position 14,900 ms gives 14 and no reward, while 15,400 ms gives 15
                    // and gratifies.
                    if ((playerView.getCurrentPosition() / 1000) >= campaign.getGratificationTime()) {
                        Logger.d("Gratify user for watching only " + campaign.getGratificationTime());
                        gratifyUser();
                    } else {
                        Logger.d("Not Gratifying. User watched " + playerView.getCurrentPosition() + " seconds out of " + campaign.getGratificationTime());
                    }
                }
            }
        }

        // The trailing comma is dropped before storing, so "1,0," is stored as "1,0"; an empty
        // status leaves the campaign value unchanged.
        if (playbackStatus.length() > 0) {
            String subStringPlaybackStatus = playbackStatus.toString()
                    .substring(0, playbackStatus.length() - 1);
            campaign.setVideoPlaybackStatus(subStringPlaybackStatus);
        }

        // Only non out-stream videos send the close tracker.
        if (OutStreamVideoType.NONE == getAdConfig().outStreamVideoType) {
            fireEvent(TellalinEvents.VIDEO_EVENT_CLOSE);
        }

        // The system music volume goes back to the last saved value, undoing the raise done by
        // toggleMute; if the controls were never set up there is nothing to restore.
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        playerView.onAdClosed(hasLaunched);

        // With hasLaunched the card view is removed here; other callers remove it themselves when
        // they need to.
        if (hasLaunched) {
            playerView.removeCardView();
        }
    }

    @Override
    protected void beforeLaunch() {
    }

    @Override
    public AdView.ViewType getViewType() {
        return null;
    }

    @Override
    public void onSuspend() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onClose() {
    }

    /**
     * Loads the video source into the player view after setting up the controls. A cached video
     * plays from its local file; otherwise the campaign form URL is streamed.
     */
    public void play() {
        if (!prepared)
            fireEvent(TellalinEvents.VIDEO_EVENT_PLAY_BUTTON_CLICK);

        String videoUrl;
        try {
            // A null campaign on an in-feed video goes through onPlayError, which with no campaign
            // only hides the buffering bar.
            if (campaign == null && OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType) {
                onPlayError();
                return;
            }

            updateControls();

            // The overlay shows only when there is a URL and a positive dimension ratio.
            if (StringHelper.isNotEmpty(campaign.getOverlayUrl()) && campaign.getOverlayDimensionRatio() > 0)
                playerView.showOverlay(campaign.getOverlayUrl(), campaign.getInterstitialBaseUrl());

            if (!videoCached) {
                playerView.setVideoUri(Uri.parse(campaign
                        .getCampaignFormUrl()));
            } else {
                videoUrl = campaign.getVideoUrl(context.getApplicationContext(),
                        FileDeleter.getVideoFolder(AdManager.getInstance().getApplicationId()), networkInfo.getName());
                Logger.d("videoUrl: " + videoUrl);
                // A cached flag with a missing file fires the file-error tracker and closes the
                // video instead of streaming.
                if (!new File(videoUrl).exists()) {
                    Logger.d("Video File does not exist");
                    fireEvent(TellalinEvents.VIDEO_EVENT_FILE_ERROR);
                    closeVideo(false);
                    if (CardBuilder.hasCard(campaign, 2)) {
                        AdManager.getInstance().adClosed(
                                getAdConfig(), networkInfo);
                    }
                } else {
                    playerView.setVideoUri(Uri.parse(videoUrl));
                }
            }
            // Campaign reporting runs off the main thread and only for the Tellalin network.
            if (networkInfo.isTellalinNetwork()) {
                UrlUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        CampaignReporter.report(context, campaign);
                    }
                });
            }
        } catch (IOException e) {
            Logger.printStackTrace("Video Player Initialization Failed !", e);
            Logger.d("Cannot play this Ad");
            onPlayError();
        } catch (Throwable t) {
            Logger.printStackTrace("getVideoURL Failed !", t);
            fireEvent(TellalinEvents.VIDEO_EVENT_FILE_ERROR);
            if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType && !videoCached) {
                Logger.d("Error. Hide Buffering Dialog.");
                playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            }
            closeVideo(false);
            if (CardBuilder.hasCard(campaign, 2)) {
                AdManager.getInstance().adClosed(
                        getAdConfig(), networkInfo);
            }
        }
    }

    /**
     * Treats 701 as the start and 702 as the end of buffering, with the same effects as
     * onBufferProgress at below 100 and at 100 percent; other codes are ignored.
     */
    public void onBufferingEvent(int what) {
        if (what == 701) {
            Logger.d("Buffering Started");
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
            stopTimer();
        } else if (what == 702) {
            Logger.d("Buffering End");
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            playerView.setVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            startTimerInMode(computeRemainingTime(), 3);
        }
    }

    /**
     * Starts one image download per hotspot. A hotspot reaches the player only after its image
     * arrives, so failed downloads are logged and leave that hotspot out.
     */
    public void loadHotspots() {
        List<Hotspot> hotspotList = campaign.getHotspotList();
        // The video's height and width are read once and copied into every hotspot model, together
        // with that hotspot's coordinates.
        final double videoHeight = campaign.getVideoHeight();
        final double videoWidth = campaign.getVideoWidth();

        for (final Hotspot hotspot : hotspotList) {
            String hotspotUrl = hotspot.getImageUrl();
            ImageDownloader imageDownloadTask = new ImageDownloader(context.getApplicationContext(),
                    hotspotUrl, new ImageDownloader.Callback() {
                @Override
                public void onSuccess(Object object) {
                    onBitmapLoaded((Bitmap) object);
                }

                @Override
                public void onError(String message) {
                    Logger.e("HotSpot Error = " + message);
                }

                public void onBitmapLoaded(Bitmap image) {
                    HotspotModel hotspotModel = new HotspotModel();
                    hotspotModel.setId(hotspot.getId());
                    hotspotModel.setCoordinates(hotspot.getCoordinates());
                    hotspotModel.setClickUrl(hotspot.getClickUrl());
                    hotspotModel.setImage(image);
                    hotspotModel.setVideoHeight(videoHeight);
                    hotspotModel.setVideoWidth(videoWidth);
                    playerView.addHotspot(hotspotModel);
                }
            });
            imageDownloadTask.execute();
        }
    }

    /**
     * The state is written as text onto the play-image view.
     */
    public void setPlayImageState(int state) {
        playerView.setText("tellalin_tag_os_play_image", Integer.toString(state));
    }

    @Override
    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(settingsObserver);
    }

    /**
     * Playback resumes first, then the observer watches Settings.System including descendant URIs,
     * so volume changes reach onVolumeChanged until unregisterObserver.
     */
    @Override
    public void registerObserver() {
        resumePlayer();
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);
    }

    /**
     * Once the position reaches the skip offset, this runs the same skip path as the skip button,
     * including the confirmation dialog when one is required.
     */
    @Override
    public void checkAutoSkip() {
        if (canSkip() && campaign.getSkip() >= 0 && playerView.getCurrentPosition() > 0 && playerView.getDuration() > 0) {
            if (playerView.getCurrentPosition() >= (campaign.getSkip() * 1000)) {
                onSkipClicked();
            }
        }
    }

    @Override
    public AdViewability getCompanionView() {
        return null;
    }

    /**
     * Locking and onPause work in opposite directions on the controls: lockControls disables them
     * and onPause enables them again.
     */
    @Override
    public void lockControls() {
        playerView.setControlsEnabled(false);
    }

    @Override
    public void onPause() {
        playerView.setControlsEnabled(true);
    }

    /**
     * Text for the skip countdown: Store first, then view config, then a built-in default; "##" is
     * replaced by updateProgress with the seconds left.
     */
    public String getSkipTimerText() {
        String seekBarMessage = Store.getInstance(context.getApplicationContext()).getSkipConfirmTimerMessage();
        if (!StringHelper.isNotEmpty(seekBarMessage)) {
            seekBarMessage = adViewConfig.getSkipTimerMessage();
        }

        if (!StringHelper.isNotEmpty(seekBarMessage)) {

            seekBarMessage = "You can skip video in ## seconds";
        }
        return seekBarMessage;
    }

    /**
     * Order of precedence is the campaign's gratification message, the Store message, the view
     * config message, and then a built-in default containing "##".
     */
    public String getIncentiveText() {
        String incentiveMessage = campaign.getGratificationMessage();
        if (!StringHelper.isNotEmpty(incentiveMessage)) {
            incentiveMessage = Store.getInstance(context.getApplicationContext()).getIncentMessage();
        }

        if (!StringHelper.isNotEmpty(incentiveMessage)) {
            incentiveMessage = adViewConfig.getIncentiveMessage();
        }

        if (!StringHelper.isNotEmpty(incentiveMessage)) {

            incentiveMessage = "## seconds for your reward !";
        }
        return incentiveMessage;
    }

    /**
     * Besides returning the text, this shows the branding button only for the Tellalin network
     * with a non-empty Store branding, and hides it otherwise, returning "".
     */
    public String getBrandingText() {
        if (networkInfo.isTellalinNetwork()
                && StringHelper.isNotEmpty(Store.getInstance(context.getApplicationContext()).getBranding())) {
            playerView.setVisibility("tellalin_tag_branding_button", View.VISIBLE);
            return Store.getInstance(context.getApplicationContext()).getBranding();
        } else {
            playerView.setVisibility("tellalin_tag_branding_button", View.GONE);
        }

        return "";
    }

    /**
     * Runs each time the player is prepared. Resume, immersion registration, buffering cleanup and
     * volume run every time, while the start trackers, the Nielsen request and onAdDisplayed run
     * only before prepared is set at the end.
     */
    public void onPrepared() {
        if (!prepared) {
            MoatTrackerManager.getInstance().getTracker().dispatchVideoEvent(context, VideoAdEvent.AD_EVT_START, playerView.getCurrentPosition());
        }
        // resumePlayer may still decline to start, for example while the info popup or the skip
        // dialog is visible or while a gesture is active.
        resumePlayer();
        // Only non-360 presenters set immersionCallback, so 360 videos are never registered.
        if (immersionCallback != null && ImmersionHelper.listener != null) {
            ImmersionHelper.listener.register(immersionCallback);
        }
        if (!prepared) {
            fireEvent(TellalinEvents.VIDEO_EVENT_IMPRESSION);
            fireEvent(TellalinEvents.VIDEO_EVENT_START);
            fireEvent(TellalinEvents.VIDEO_EVENT_CREATIVE_VIEW);
            fireEvent(TellalinEvents.VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION);
            fireEvent(TellalinEvents.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION);
        }

        // The buffering bar is hidden only for streamed videos; cached videos never showed it.
        if (!videoCached) {
            Logger.d("Prepared. Hide Buffering Dialog.");
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
            playerView.setVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
        }

        // The player volume follows the mute state set in updateControls or later toggles.
        if (muted) {
            playerView.setVolume(0, 0);
        } else {
            playerView.setVolume(1, 1);
        }
        if (!prepared) {
            if (campaign.getNielsenInfo() != null) {
                new NielsenRequest(context.getApplicationContext(), campaign.getNielsenInfo()).execute();
            }
            playerView.onAdDisplayed();
        }
        // Set last, so every block above still sees the first-prepare value on that call.
        prepared = true;
    }

    /**
     * Out-stream videos only fire the complete tracker and notify the view, staying open; non
     * out-stream videos gratify first and then close.
     */
    public void onCompletion() {
        // only non out-stream videos gratify and close on completion
        if (OutStreamVideoType.NONE == getAdConfig().outStreamVideoType) {
            gratifyUser();
        }
        fireEvent(TellalinEvents.VIDEO_EVENT_COMPLETE);
        playerView.onAdCompleted();
        if (OutStreamVideoType.NONE == getAdConfig().outStreamVideoType) {
            closeVideo(false);
        }
    }

    /**
     * The buffering bar is hidden for streamed videos even when the campaign is already null,
     * which is the only effect in that case.
     */
    public void onPlayError() {
        if (!videoCached) {
            Logger.d("Error. Hide Buffering Dialog.");
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
        if (campaign != null) {
            // The error report runs off the main thread, the close back on it. The campaign is
            // cleared afterwards, so later calls to play() with a null campaign hit the error paths.
            UrlUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    UrlUtils.reportPlayError(context.getApplicationContext(),
                            campaign, campaign.getOfferId(), networkInfo);
                    ValidationUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent(TellalinEvents.VIDEO_EVENT_PLAY_ERROR);
                            // Out-stream videos are not closed on a play error; the view still
                            // receives onAdFailed.
                            if (OutStreamVideoType.NONE == getAdConfig().outStreamVideoType) {
                                closeVideo(false);
                                if (CardBuilder.hasCard(campaign, 2)) {
                                    AdManager.getInstance().adClosed(
                                            getAdConfig(), networkInfo);
                                }
                            }
                            playerView.onAdFailed();
                            campaign = null;
                        }
                    }, null);
                }
            });
        }
    }

    /**
     * Handles the ad coming back into view. Nothing happens unless viewability checking is on and
     * the video is not in-feed; the idle overlay is then hidden.
     */
    @Override
    public void onViewabilityStarted() {
        if (!playerView.isViewabilityCheckEnabled()) {
            return;
        }
        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType) {
            return;
        }
        playerView.setVisibility("tellalin_tag_device_idle", View.GONE);
        // Action applies only to a started video that is paused without the info popup, with a
        // campaign still present.
        if (!playerView.isPlaying() && !playerView.isInfoPopupVisible() && playerView.hasPlaybackStarted()
                && campaign != null) {
            // Campaign action "0" only logs, "1" records a "1" in the playback status, and "2"
            // records it and resumes playback; other values do nothing beyond hiding the idle
            // overlay.
            if ("0".equals(campaign.getViewabilityAction())) {
                Logger.d("Started PlayBack No Recording No Action");
            } else if ("1".equals(campaign.getViewabilityAction())) {
                Logger.d("Started PlayBack Only Recording");
                sendSms("1");
            } else if ("2".equals(campaign.getViewabilityAction())) {
                Logger.d("Started PlayBack Recording and Tacking Action");
                sendSms("1");
                playerView.setVisibility("tellalin_tag_device_idle", View.GONE);
                resumePlayer();
            }
        }
    }

    /**
     * Handles the ad leaving view. The idle message is shown whenever checking is on and the video
     * is not in-feed, even before playback has started.
     */
    @Override
    public void onViewabilityStopped() {
        if (!playerView.isViewabilityCheckEnabled()) {
            return;
        }
        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType) {
            return;
        }
        playerView.showIdleMessage(Store.getInstance(context.getApplicationContext()).getViewabilityText());
        // Action "1" records a "0" in the playback status, while "2" also shows the idle overlay
        // and pauses, so a later onViewabilityStarted with "2" resumes it.
        if (playerView.hasPlaybackStarted() && campaign != null) {

            if ("0".equals(campaign.getViewabilityAction())) {
                Logger.d("Stopped PlayBack No Recording No Action");
            } else if ("1".equals(campaign.getViewabilityAction())) {
                Logger.d("Stopped PlayBack Only Recording");
                sendSms("0");
            } else if ("2".equals(campaign.getViewabilityAction())) {
                Logger.d("Stopped PlayBack Recording and Taking Action");
                sendSms("0");
                playerView.setVisibility("tellalin_tag_device_idle", View.VISIBLE);
                pausePlayer();
            }
        }
    }

    /**
     * Playback starts only when nothing else holds it: no info popup, no active immersion gesture,
     * an in-feed play-image state of 1, and no skip dialog showing. Each early return leaves the
     * player as it was.
     */
    public void resumePlayer() {
        if (playerView.isInfoPopupVisible()) {
            return;
        }
        if (AdManager.getInstance().getImmersionEngine().isGestureActive()) {
            return;
        }
        if (OutStreamVideoType.IN_FEED == getAdConfig().outStreamVideoType && playerView.getPlayImageState() != 1) {
            return;
        }
        if (skipDialog != null && skipDialog.isShowing()) {
            return;
        }
        playerView.start();
        // For streamed videos the buffering bar is hidden once the player reports it is playing.
        if (!videoCached && playerView.isPlaying()) {
            playerView.setVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    /**
     * The pause tracker fires only when a playing video is actually paused, so repeated calls send
     * it once.
     */
    public void pausePlayer() {
        if (playerView.isPlaying()) {
            playerView.pause();
            fireEvent(TellalinEvents.VIDEO_EVENT_PAUSE);
        }
    }

    /**
     * Follows the system music volume: any value above 0 unmutes the player and 0 mutes it,
     * overriding a mute chosen with the mute button. Nothing happens before updateControls has
     * created the audio manager.
     */
    public void onVolumeChanged() {
        try {
            if (audioManager != null) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.i("Audio Current value " + savedVolume);
                if (savedVolume > 0) {
                    Logger.d("UnMute The Player");
                    playerView.setVolume(1, 1);
                    muted = false;
                    playerView.setMuteState(muted);
                } else if (savedVolume == 0) {
                    Logger.d("Mute The Player");
                    playerView.setVolume(0, 0);
                    muted = true;
                    playerView.setMuteState(muted);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace("Setting observer failed", e);
        }
    }

    /**
     * Runs at most once per campaign because the gratified flag is set whatever the outcome; a
     * later call only logs.
     */
    public void gratifyUser() {
        Logger.i("gratifying the user...");
        try {
            if (null != campaign && !campaign.isGratified()) {
                Logger.i("video playback completed but not yet gratified! checking if incentivised...");
                if (getAdConfig().isRewarded) {
                    Logger.i("video is incentivised!");
                    // The reward reaches the view only when the ad is rewarded and the campaign
                    // has a gratification tracker; otherwise the campaign is still marked
                    // gratified without a reward.
                    if (ValidationUtils.hasTrackers(
                            TellalinEvents.VIDEO_EVENT_GRATIFICATION, campaign)) {
                        fireEvent(TellalinEvents.VIDEO_EVENT_GRATIFICATION);
                        Logger.i("finally, video vc is " + campaign.getVc()
                                + "! notify user...");
                        playerView.onAdRewarded();
                    } else {
                        Logger.i("Not gratifying to user as there no tracker"
                                + "vc is :" + campaign.getVc());
                    }
                } else {
                    Logger.i("video is not incentivised!");
                }
                campaign.setGratified(true);
            } else {
                Logger.e("------------------------------");
                if (null != campaign) {
                    Logger.e("video is gratified: " + campaign.isGratified());
                }
                Logger.e("video is incentivised and vc is: "
                        + campaign.getVc());
                Logger.e("------------------------------");
            }
        } catch (Throwable t) {
            Logger.printStackTrace("Ad Gratify Failed", t);
            return;
        }
    }

    /**
     * Turns raw orientation readings into display-rotation changes for the immersion listener.
     */
    private class OrientationListener extends OrientationEventListener {
        /**
         * Starts at -1, which matches no rotation value, so the first known reading is always
         * forwarded.
         */
        int lastRotation = -1;

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown orientation, such as a device lying flat, is ignored and does not reset the
            // last rotation.
            if (orientation == ORIENTATION_UNKNOWN) return;

            Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int rotation = defaultDisplay.getRotation();

            // Only a change of display rotation is forwarded, so the many small angle updates
            // within one rotation cause no calls.
            if (rotation != lastRotation) {
                lastRotation = rotation;
                if (ImmersionHelper.listener != null) {
                    ImmersionHelper.listener.onRotationChanged(rotation);
                }
            }
        }
    }
}
