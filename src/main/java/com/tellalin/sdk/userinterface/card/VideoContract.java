package com.tellalin.sdk.userinterface.card;

import android.net.Uri;
import android.view.View;

import com.tellalin.sdk.models.HotspotModel;

import java.io.IOException;

/**
 * The contract between a video player screen and its presenter. The screen finds its views by
 * their tags (tellalin_tag_...), plays the video and reports the ad's progress as an AdListener;
 * the presenter holds the ad's rules and trackers.
 */
public interface VideoContract {

    interface VideoView extends AdListener {

        void setVisibility(String tag, int visibility);

        /**
         * In the flat player this also drives the progress bar (a fraction from 0 to 1) and the
         * play button (a state number), so text must parse for those views.
         */
        void setText(String tag, String text);

        void setMuteState(boolean muted);

        void setVolume(float left, float right);

        void setControlsEnabled(boolean enabled);

        boolean hasExtraActionViews();

        void addExtraActionView(View view);

        void addHotspot(HotspotModel hotspot);

        void setVideoUri(Uri uri) throws IOException;

        void start();

        void pause();

        boolean isPlaying();

        boolean hasPlaybackStarted();

        /**
         * Position and duration are MediaPlayer milliseconds. The flat player returns 0 for both
         * until the video is prepared.
         */
        int getCurrentPosition();

        int getDuration();

        int getPlayImageState();

        boolean isInfoPopupVisible();

        boolean isViewabilityCheckEnabled();

        void showIdleMessage(String message);

        void showOverlay(String overlayUrl, String baseUrl);

        void removeCardView();
    }

    /**
     * The presenter that a video player screen drives.
     */
    interface PlaybackCallback {
    }
}
