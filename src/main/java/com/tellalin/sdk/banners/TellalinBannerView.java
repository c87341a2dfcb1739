/*
 * Shows a banner campaign in a web view that is created afresh for each showAd and added to this
 * layout. The first finished page load fires the campaign's impression trackers, each link the
 * page follows fires the click trackers and opens outside the banner, and Moat tracks the web view
 * until destroy stops the tracking and tears the view down.
 */
package com.tellalin.sdk.banners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.moat.analytics.mobile.pokk.WebAdTracker;
import com.tellalin.sdk.analytics.moat.MoatTracker;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;

/**
 * The app's banner slot. It shows a banner campaign's HTML, fires its impression trackers when the
 * page has loaded, opens the links the page follows with its click trackers, and is tracked by
 * Moat while it shows.
 */
public class TellalinBannerView extends FrameLayout {

    private TellalinWebView webView;
    private WebAdTracker moatTracker;

    public TellalinBannerView(Context context) {
        super(context);
    }

    /**
     * destroy runs first, so the previous web view and its Moat tracking end before the new ad
     * replaces them.
     */
    public void showAd(final AdCampaign campaign) {
        destroy();
        webView = new TellalinWebView(getContext());
        webView.applyDefaultSettings(getContext());
        webView.setWebViewClient(new WebViewClient() {
            // Scoped to one web view, so impression trackers go out once even if onPageFinished
            // fires several times.
            private boolean loaded;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loaded) {
                    loaded = true;
                    sendTrackers(campaign, TellalinEvents.VIDEO_EVENT_IMPRESSION);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                sendTrackers(campaign, TellalinEvents.VIDEO_EVENT_VIEW_CLICK);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                // Returning true keeps the link out of the banner, so the ad page stays in place.
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The base URL lets relative links and assets in the campaign's HTML resolve.
        webView.loadDataWithBaseURL(campaign.getInterstitialBaseUrl(), campaign.getResponse(), "text/html", "UTF-8", null);
        // Moat is initialised with this campaign before the tracker is fetched and banner tracking
        // starts.
        MoatTrackerManager.getInstance().init(getContext(), campaign, null);
        MoatTracker tracker = MoatTrackerManager.getInstance().getTracker();
        moatTracker = tracker.createBannerWebAdTracker(webView, campaign);
        tracker.startBannerWebAdTracking(moatTracker);
    }

    private void sendTrackers(AdCampaign campaign, TellalinEvents event) {
        // Tracker URLs are looked up by the event's description, such as "impression" or
        // "clickTracking".
        TrackerRequest.sendAll(getContext().getApplicationContext(), campaign.getTrackers().get(event.getDescription()),
                campaign.getOfferId());
    }

    public WebView getWebView() {
        return webView;
    }

    public void destroy() {
        if (webView == null) {
            return;
        }
        MoatTracker tracker = MoatTrackerManager.getInstance().getTracker();
        if (tracker != null) {
            // Tracking stops before the view is removed and destroyed.
            tracker.stopBannerWebAdTracking(moatTracker);
        }
        moatTracker = null;
        removeView(webView);
        webView.destroyView();
        webView = null;
    }
}
