package com.mintegral.msdk.playercommon;

/**
 * Callbacks a video player makes while it plays; times in onPlayProgress are whole seconds of
 * countdown and duration.
 */
public interface PlayerStateListener {

    void onPlayStarted(int duration);

    void OnBufferingStart(String message);

    void OnBufferingEnd();

    void onPlayCompleted();

    void onPlayError(String errorMessage);

    void onPlaySetDataSourceError(String errorMessage);

    /**
     * This is the millisecond counterpart of onPlayProgress, e.g. 1500 of 10000.
     */
    void onPlayProgressMS(int currentMs, int durationMs);

    /**
     * timeCountDown is whole seconds left, the unit of CampaignEx tImp and advImpList keys.
     */
    void onPlayProgress(int timeCountDown, int duration);
}
