/*
 * Runs a VPAID creative in the layout's web view. createLayout registers this object as the page's
 * bridge. start builds the host page and hands it to the listener to load, and the page's event
 * calls come back through onEvent on the main thread. dispatch turns them into listener calls, and
 * the end of the ad is reported once, either as failure or as completion. createLayout must run
 * before start, refresh, setViewVisibility and setupInfoButton.
 */
package com.tellalin.sdk.userinterface.card;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.utils.UrlUtils;
import com.tellalin.sdk.utils.ValidationUtils;
import com.tellalin.util.StringHelper;

/**
 * Plays a VPAID creative: the campaign's response is the creative's script URL, loaded in a page
 * that starts the ad and reports its VPAID events through the TellalinVpaid bridge
 * (TellalinVpaid.onEvent(name, data)). AdStarted, AdPaused, AdPlaying, AdSkipped, AdClickThru and
 * AdStopped (or AdVideoComplete) and AdError reach the screen; a click-through opens its URL.
 */
public class VpaidAdController {

    /**
     * The same name is used to register the bridge and inside the generated script, so both must
     * match.
     */
    public static final String BRIDGE = "TellalinVpaid";

    private final Activity activity;
    private final VpaidView.VpaidViewListener listener;
    private final AdCampaign campaign;
    /**
     * Set only by createLayout. The methods that use it need that call first.
     */
    private TellalinVPAIDLayout layout;
    /**
     * Reported with completion, so the screen knows the user left through a click-through.
     */
    private boolean linkOpened;
    /**
     * Ensures only the first of AdError, AdStopped or AdVideoComplete ends the ad. Later ones are
     * ignored.
     */
    private boolean completed;

    public VpaidAdController(Activity activity, VpaidView.VpaidViewListener listener, AdCampaign campaign) {
        this.activity = activity;
        this.listener = listener;
        this.campaign = campaign;
    }

    public View createLayout(Activity context) {
        layout = new TellalinVPAIDLayout(context);
        // The interface is added before start loads the page, because a bridge added later is not
        // seen by a page that is already loaded.
        layout.getWebViewVPAID().addJavascriptInterface(this, BRIDGE);
        return layout;
    }

    public void start() {
        // The campaign response is used as the creative's script URL. Each listed event is
        // subscribed with empty data, and AdClickThru passes its URL. The ad is initialised at the
        // window's size in 'normal' view mode and started at once.
        String html = "<html><head><style>body{margin:0;background:#000}</style></head><body>"
                + "<div id='slot' style='width:100%;height:100%'></div>"
                + "<script src='" + campaign.getResponse() + "'></script><script>"
                + "var ad = getVPAIDAd();"
                + "['AdStarted','AdPaused','AdPlaying','AdSkipped','AdVideoComplete','AdStopped','AdError'].forEach(function(e){"
                + "ad.subscribe(function(){" + BRIDGE + ".onEvent(e, '');}, e);});"
                + "ad.subscribe(function(url){" + BRIDGE + ".onEvent('AdClickThru', url || '');}, 'AdClickThru');"
                + "ad.initAd(window.innerWidth, window.innerHeight, 'normal', 0, {}, {slot: document.getElementById('slot')});"
                + "ad.startAd();</script></body></html>";
        // The interstitial base URL lets relative paths in the page resolve.
        listener.loadHtmlWithBaseUrl(campaign.getInterstitialBaseUrl(), html);
    }

    /**
     * Called by the page, on its own thread.
     */
    @JavascriptInterface
    public void onEvent(final String event, final String data) {
        // Hands the event to the main thread, where the listener and startActivity in handleClick
        // run.
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dispatch(event, data);
            }
        }, activity);
    }

    private void dispatch(String event, String data) {
        Logger.i("VPAID event " + event);
        if ("AdStarted".equals(event)) {
            listener.onAdStarted();
        } else if ("AdPaused".equals(event)) {
            listener.onAdPaused();
        } else if ("AdPlaying".equals(event)) {
            listener.onAdResumed();
        } else if ("AdSkipped".equals(event)) {
            listener.onAdSkipped();
        } else if ("AdClickThru".equals(event)) {
            try {
                // A click-through without a URL falls back to the campaign's video click URL.
                handleClick(StringHelper.isNotEmpty(data) ? data : campaign.getVideoClickUrl());
            } catch (TellalinException e) {
                // A refused URL is only logged. The ad goes on and linkOpened stays as it was.
                Logger.printStackTrace("VPAID Click Failed", e);
            }
        } else if ("AdError".equals(event) && !completed) {
            completed = true;
            listener.onAdFailed();
        } else if (("AdStopped".equals(event) || "AdVideoComplete".equals(event)) && !completed) {
            completed = true;
            // AdStopped and AdVideoComplete both mean completion. Whichever comes first is
            // reported and carries whether a link was opened.
            listener.onAdCompleted(linkOpened);
        }
    }

    /**
     * Opens the creative's click-through URL; anything but an http or https URL is refused.
     */
    public void handleClick(String url) throws TellalinException {
        if (!UrlUtils.isValidUrl(url)) {
            throw new TellalinException("invalid VPAID click url: " + url);
        }
        // Set before the activity starts, so a completion that follows reports the opened link.
        linkOpened = true;
        listener.onAdInteraction();
        // The URL opens in whichever app handles ACTION_VIEW for it, outside the ad.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void refresh() {
        layout.getWebViewVPAID().reload();
    }

    public void setViewVisibility(String tag, int visibility) {
        // A tag missing from the layout is ignored instead of failing.
        View view = layout.findViewWithTag(tag);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The info button is shown when the SDK has a branding text to show in it.
     */
    public boolean shouldShowInfoButton() {
        return StringHelper.isNotEmpty(Store.getInstance(activity).getBranding());
    }

    public void setupInfoButton() {
        // Both tagged views must exist in the layout, since their lookups are used without null
        // checks.
        final TextView popUp = (TextView) layout.findViewWithTag("tellalin_tag_info_pop_up");
        popUp.setText(Store.getInstance(activity).getBranding());
        layout.findViewWithTag("tellalin_tag_trigger_info_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles the pop-up between shown and gone.
                popUp.setVisibility(popUp.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }
}
