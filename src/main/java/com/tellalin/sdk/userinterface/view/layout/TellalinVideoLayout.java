/*
 * Builds the full-screen video player as a stack of layers on a black FrameLayout. The video
 * surface sits inside its own container. On top of it come a top bar, a bottom bar with a
 * horizontal progress bar and controls, then the buffering spinner, the feedback pop-up, an idle
 * message and the in-feed play button. The pop-up and the skip button start hidden. Subclasses
 * change only the surface, through createVideoView.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The full-screen video player: the video surface, the remaining time, branding, mute and info
 * buttons on top, the progress bar, skip, incentive, click-through and extra action buttons below,
 * and the buffering, info, idle and play overlays. The player finds each view by its tag.
 */
public class TellalinVideoLayout extends FrameLayout {

    private final SurfaceView videoView;
    private final FrameLayout screenLayout;
    private final TellalinCustomPlayButton playButton;

    public TellalinVideoLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        FrameLayout container = new FrameLayout(context);
        // This container, not the whole layout, is what getScreenLayout returns. All the overlays
        // are its siblings, so they sit outside it.
        screenLayout = container;
        container.setTag("tellalin_tag_player_container_ad");
        // This overridable method runs during the superclass constructor, before a subclass's own
        // fields are set, so an override must not read them.
        videoView = createVideoView(context);
        container.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Starts empty; the text is filled in later through the tag.
        top.addView(text(context, "tellalin_tag_tv_total_duration", ""));
        top.addView(text(context, "tellalin_tag_branding_button", ""));
        top.addView(button(context, "tellalin_tag_mute_button", "Mute"));
        top.addView(button(context, "tellalin_tag_trigger_info_button", "Info"));
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        // Without this style attribute a ProgressBar is a round spinner, not a bar.
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setTag("tellalin_tag_video_progress_bar");
        // With a max of 1000, setProgress(250) fills a quarter of the bar.
        progress.setMax(1000);
        bottom.addView(progress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(text(context, "tellalin_tag_skip_text", ""));
        controls.addView(button(context, "tellalin_tag_skip_button", "Skip"));
        controls.addView(text(context, "tellalin_tag_incent_text", ""));
        controls.addView(button(context, "tellalin_tag_clickthrough_button", "Learn more"));
        LinearLayout extraActions = new LinearLayout(context);
        // This row starts empty and is a place for extra buttons to be added by tag.
        extraActions.setTag("tellalin_tag_extra_actions");
        controls.addView(extraActions);
        bottom.addView(controls);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The spinner is visible from the start. Nothing in this class hides it.
        ProgressBar buffering = new ProgressBar(context);
        buffering.setTag("tellalin_tag_buffer_progress_bar");
        addView(buffering, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout info = new LinearLayout(context);
        info.setTag("tellalin_tag_info_pop_up");
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackgroundColor(Color.WHITE);
        // Black text is set here because the helper makes text white, which would not show on the
        // pop-up's white background.
        TextView about = text(context, "", "Ad by Tellalin. Tell us why you skip it, or tap Info again to go back to the video.");
        about.setTextColor(Color.BLACK);
        info.addView(about);
        info.addView(field(context, "tellalin_tag_feedback_reason", "Reason"));
        info.addView(field(context, "tellalin_tag_feedback_comment", "Comment"));
        info.addView(field(context, "tellalin_tag_feedback_suggestion", "Suggestion"));
        info.addView(button(context, "tellalin_tag_submit_feedback", "Skip and send"));
        addView(info, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // This is an empty, visible TextView until its text is set.
        addView(text(context, "tellalin_tag_device_idle", ""), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last, so it draws above every other layer.
        playButton = new TellalinCustomPlayButton(context);
        playButton.setTag("tellalin_tag_os_play_image");
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The hides run after every view has been added. findViewWithTag searches only views
        // already in this tree, so running it earlier would return null and fail.
        info.setVisibility(View.GONE);
        // The player shows the skip button once the skip time is reached.
        findViewWithTag("tellalin_tag_skip_button").setVisibility(View.GONE);
    }

    /**
     * Shared style for overlay labels: white text and padding given in pixels, since setPadding
     * takes pixels.
     */
    private static TextView text(Context context, String tag, String text) {
        TextView view = new TextView(context);
        view.setTag(tag);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(12, 8, 12, 8);
        return view;
    }

    /**
     * Black text keeps typed input readable on the pop-up's white background.
     */
    private static EditText field(Context context, String tag, String hint) {
        EditText view = new EditText(context);
        view.setTag(tag);
        view.setHint(hint);
        view.setTextColor(Color.BLACK);
        return view;
    }

    private static Button button(Context context, String tag, String text) {
        Button view = new Button(context);
        view.setTag(tag);
        view.setText(text);
        return view;
    }

    /**
     * The surface the video is drawn on.
     */
    protected SurfaceView createVideoView(Context context) {
        // The default is a plain surface. The 360° subclass returns a GLSurfaceView here instead.
        return new SurfaceView(context);
    }

    public SurfaceView getTellalinVideoView() {
        return videoView;
    }

    /**
     * The area the video plays in.
     */
    public FrameLayout getScreenLayout() {
        return screenLayout;
    }

    /**
     * The in-feed play button: 1 playing, 2 paused, 3 finished.
     */
    public TellalinCustomPlayButton getOSPlayButton() {
        return playButton;
    }
}
