package com.mintegral.msdk.videofeeds.playback;

/**
 * What the feed hears from a PlaybackTracker.
 */
public interface PlaybackListener {

    void onPlayError(String errorMessage);

    void onImpression();
}
