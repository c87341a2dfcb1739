package com.tellalin.sdk.models;

/**
 * The app's settings for the video player; the default skip time, in seconds, applies to
 * campaigns that leave skipping to the app.
 */
public class TellalinAdViewConfig {

    private int defaultSkipTime = 5;

    public int getDefaultSkipTime() {
        return defaultSkipTime;
    }

    public void setDefaultSkipTime(int defaultSkipTime) {
        this.defaultSkipTime = defaultSkipTime;
    }
}
