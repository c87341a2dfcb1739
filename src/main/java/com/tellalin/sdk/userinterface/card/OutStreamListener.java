package com.tellalin.sdk.userinterface.card;

import android.view.ViewTreeObserver;

/**
 * Follows the scrolling around an out-stream player: the ad plays while it is mostly visible and
 * pauses when scrolled away, resuming when it comes back.
 */
public class OutStreamListener implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * The out-stream ad the scrolling concerns.
     */
    public interface Callback {
        boolean isMostlyVisible();

        boolean isPlaying();

        void tryPlay();

        void tryPause();
    }

    private final Callback callback;
    private boolean pausedByScroll;

    public OutStreamListener(Callback callback, boolean pausedByScroll) {
        this.callback = callback;
        this.pausedByScroll = pausedByScroll;
    }

    public boolean isPausedByScroll() {
        return pausedByScroll;
    }

    @Override
    public void onScrollChanged() {
        if (callback.isMostlyVisible()) {
            if (pausedByScroll) {
                pausedByScroll = false;
                callback.tryPlay();
            }
        } else if (callback.isPlaying()) {
            pausedByScroll = true;
            callback.tryPause();
        }
    }
}
