// Stand-in for the Moat SDK's tracking state callbacks.
package com.moat.analytics.mobile.pokk;

public interface TrackerListener {

    void onTrackingStarted(String message);

    void onTrackingFailedToStart(String message);

    void onTrackingStopped(String message);
}
