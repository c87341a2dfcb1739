// Stand-in for the Moat SDK's web ad tracker: it records when tracking of a web view starts and
// stops and reports both to its listener.
package com.moat.analytics.mobile.pokk;

import android.webkit.WebView;

public class WebAdTracker {

    private final WebView webView;
    private TrackerListener listener;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void startTracking() {
        MoatAnalytics.record("web ad tracking started for " + webView.getClass().getSimpleName());
        if (listener != null) {
            listener.onTrackingStarted("web ad");
        }
    }

    public void stopTracking() {
        MoatAnalytics.record("web ad tracking stopped");
        if (listener != null) {
            listener.onTrackingStopped("web ad");
        }
    }
}
