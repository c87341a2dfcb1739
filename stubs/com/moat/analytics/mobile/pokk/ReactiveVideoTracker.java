// Stand-in for the Moat SDK's video tracker: tracking starts for a view and a non-empty set of ad
// ids, then each event, volume and the stop are recorded and reported to the listeners.
package com.moat.analytics.mobile.pokk;

import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {

    private final String partnerCode;
    private TrackerListener listener;
    private VideoTrackerListener videoListener;
    private boolean tracking;

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void setVideoListener(VideoTrackerListener videoListener) {
        this.videoListener = videoListener;
    }

    public void removeVideoListener() {
        videoListener = null;
    }

    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        tracking = adIds != null && !adIds.isEmpty() && view != null;
        MoatAnalytics.record(partnerCode + " video tracking " + (tracking ? "started " + adIds + ", " + duration + " ms" : "refused"));
        if (listener != null) {
            if (tracking) {
                listener.onTrackingStarted(partnerCode);
            } else {
                listener.onTrackingFailedToStart(partnerCode);
            }
        }
        return tracking;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (!tracking) {
            return;
        }
        // Only recorded here; the Moat SDK sends the measured events to its own servers.
        MoatAnalytics.record(partnerCode + " " + event);
        if (videoListener != null) {
            videoListener.onVideoEventReported(event.type);
        }
    }

    public void setPlayerVolume(double volume) {
        if (tracking) {
            MoatAnalytics.record(partnerCode + " volume " + volume);
        }
    }

    public void stopTracking() {
        if (!tracking) {
            return;
        }
        tracking = false;
        MoatAnalytics.record(partnerCode + " video tracking stopped");
        if (listener != null) {
            listener.onTrackingStopped(partnerCode);
        }
    }
}
