// Stand-in for the Moat SDK's tracker factory; it works only after MoatAnalytics has started.
package com.moat.analytics.mobile.pokk;

import android.webkit.WebView;

public class MoatFactory {

    public static MoatFactory create() {
        if (!MoatAnalytics.getInstance().isStarted()) {
            throw new IllegalStateException("MoatAnalytics not started");
        }
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.partnerCode);
    }
}
