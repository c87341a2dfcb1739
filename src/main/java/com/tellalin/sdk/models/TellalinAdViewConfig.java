package com.tellalin.sdk.models;

/**
 * The app's settings for the video player. The default skip time, in seconds, applies to
 * campaigns that leave skipping to the app; empty messages leave the player's own texts.
 */
public class TellalinAdViewConfig {

    /**
     * Seconds; this is the only setting an app can change, since the rest are fixed below.
     */
    private int defaultSkipTime = 5;

    public int getDefaultSkipTime() {
        return defaultSkipTime;
    }

    public void setDefaultSkipTime(int defaultSkipTime) {
        this.defaultSkipTime = defaultSkipTime;
    }

    /**
     * These answers are constant: skipping, muting and skip confirmation are on, and feedback
     * collection is off.
     */
    public boolean getShouldAllowSkip() {
        return true;
    }

    public boolean getShouldAllowMute() {
        return true;
    }

    public boolean getShouldSkipConfirm() {
        return true;
    }

    public boolean getShouldCollectFeedback() {
        return false;
    }

    public boolean isAudioEnabled() {
        return true;
    }

    /**
     * Empty text here means the player uses its own wording.
     */
    public String getSkipConfirmMessage() {
        return "";
    }

    public String getSkipConfirmYesLabel() {
        return "";
    }

    public String getSkipConfirmNoLabel() {
        return "";
    }

    public String getSkipTimerMessage() {
        return "";
    }

    public String getIncentiveMessage() {
        return "";
    }
}
