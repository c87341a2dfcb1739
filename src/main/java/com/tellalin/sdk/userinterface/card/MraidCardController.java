package com.tellalin.sdk.userinterface.card;

import android.app.Activity;

import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * An interstitial MRAID ad: the campaign's HTML, loaded against its base URL. Its impression
 * trackers fire the first time the page has loaded.
 */
public class MraidCardController extends AdController {

    private boolean displayed;

    public MraidCardController(Activity activity, AdListener listener, AdCampaign campaign) {
        super(activity, listener, campaign);
    }

    @Override
    public void onViewReady() {
        // The campaign's response is the ad's HTML. The base URL lets its relative scripts and
        // links resolve.
        webView.loadDataWithBaseURL(campaign.getInterstitialBaseUrl(), campaign.getResponse(), "text/html", "UTF-8", null);
    }

    @Override
    protected void onPageLoaded() {
        // onPageFinished can run again after a reload, but the impression counts only once.
        if (!displayed) {
            displayed = true;
            sendTrackers(campaign.getTrackers().get(TellalinEvents.VIDEO_EVENT_IMPRESSION.getDescription()));
            listener.onAdDisplayed();
        }
    }
}
