package com.tellalin.sdk.immersion;

import android.view.View;

/**
 * A player that the immersion helper watches: it hears when the ad stops and starts being
 * viewable, and is asked to lock its controls, skip when allowed, and follow the volume settings.
 */
public interface ImmersionListener {

    /**
     * A second view shown with the ad whose viewability counts too.
     */
    interface AdViewability {
        View getView();
    }

    void onViewabilityStarted();

    void onViewabilityStopped();

    void checkAutoSkip();

    AdViewability getCompanionView();

    void lockControls();

    /**
     * Called by ImmersionHelper.register. unregisterObserver is called by its stop.
     */
    void registerObserver();

    void unregisterObserver();
}
