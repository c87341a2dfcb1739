package com.tellalin.sdk.userinterface.card;

/**
 * An out-stream ad as the scrolling around it concerns it.
 */
public interface OutStreamListener {

    interface Callback {
        /**
         * The out-stream layout calls these on every scroll change, on the main thread.
         */
        boolean isMostlyVisible();

        boolean isPlaying();

        void tryPlay();

        void tryPause();
    }
}
