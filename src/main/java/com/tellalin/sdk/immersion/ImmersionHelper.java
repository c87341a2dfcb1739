package com.tellalin.sdk.immersion;

import com.tellalin.sdk.debugging.Logger;

/**
 * Follows the display rotation while an ad plays. The rotation at registration is the one the ad
 * is viewed in: turning the device away from it stops viewability, turning it back starts it again.
 * The ad activity sets the shared listener while it shows an ad.
 */
public class ImmersionHelper {

    /**
     * Shared and static, so only the helper the ad activity set last is reachable.
     */
    public static ImmersionHelper listener;

    private ImmersionListener immersionListener;
    /**
     * -1 means no rotation is known yet.
     */
    private int viewedRotation = -1;
    private int rotation = -1;

    public void register(ImmersionListener immersionListener) {
        this.immersionListener = immersionListener;
        // Takes the last reported rotation. If none came yet, it stays -1 and the first change
        // sets it.
        viewedRotation = rotation;
        immersionListener.registerObserver();
    }

    public void onRotationChanged(int newRotation) {
        int previous = rotation;
        rotation = newRotation;
        // Without a listener or a viewed rotation, the new rotation just becomes the viewed one
        // and no event fires.
        if (immersionListener == null || viewedRotation == -1) {
            viewedRotation = newRotation;
            return;
        }
        // Only moves across the viewed rotation fire. With viewed 0: 0 to 1 stops, 1 to 2 fires
        // nothing, 2 to 0 starts.
        if (previous == viewedRotation && newRotation != viewedRotation) {
            Logger.d("ad turned away, viewability stopped");
            immersionListener.onViewabilityStopped();
        } else if (previous != viewedRotation && newRotation == viewedRotation) {
            Logger.d("ad turned back, viewability started");
            immersionListener.onViewabilityStarted();
        }
    }

    public void stop() {
        if (immersionListener != null) {
            immersionListener.unregisterObserver();
            immersionListener = null;
        }
    }
}
