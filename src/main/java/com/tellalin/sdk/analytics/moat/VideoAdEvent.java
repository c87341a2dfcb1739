package com.tellalin.sdk.analytics.moat;

/**
 * Video events the player reports to Moat.
 */
public enum VideoAdEvent {
    /**
     * Start and playing state first, then the progress marks, then the ways a play ends.
     */
    AD_EVT_START, AD_EVT_PLAYING, AD_EVT_PAUSED, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_THIRD_QUARTILE,
    AD_EVT_COMPLETE, AD_EVT_STOPPED, AD_EVT_SKIPPED
}
