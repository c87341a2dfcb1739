/*
 * Hosts a VPAID ad. onCreateView switches the host window to hardware-accelerated full screen, has
 * a VpaidAdController build the layout, and takes the WebView and progress bar from that layout.
 * onViewCreated then installs the WebView callbacks, starts web ad tracking and starts the
 * controller. The controller calls back through the VpaidViewListener methods to load HTML and
 * report ad events, which go on to the host TellalinAdActivity as AD_TYPE_TELLALIN. The WebView is
 * released at most once, guarded by the destroyed flag, from cleanUp or onDestroy.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.card.VpaidAdController;
import com.tellalin.sdk.userinterface.card.VpaidView;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.utils.UrlUtils;

/**
 * {@link Fragment} that shows a VPAID ad in a WebView.
 */

public class VpaidFragment extends Fragment implements VpaidView.VpaidViewListener {

    /**
     * WebView that shows the VPAID creative
     */
    private WebView webView;

    /**
     * Progress bar shown until the page has finished loading
     */
    private ProgressBar progressBar;


    /**
     * Controller that builds the layout and drives the VPAID ad
     */
    private VpaidAdController controller;

    /**
     * Fragment will set its boolean value to true when {@link WebView} is cleaned up
     */
    private boolean destroyed;



    /**
     * Must run after onCreateView has set webView. onViewCreated calls it before the controller
     * starts, so the page-finish and click handling is in place before any HTML loads.
     */
    private void setupWebViewClients() {

        webView.setWebViewClient(new WebViewClient()  {


            @Override
            public void onPageFinished(WebView view, String cadUrl) {
                super.onPageFinished(view, cadUrl);

                // Every finished page load hides the spinner; once it is gone, later loads leave
                // it gone.
                hideProgressBar(false);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i("Handle VPAID card click url" + url);
                // Valid URLs are treated as ad clicks and handed to the controller. Returning true
                // keeps the WebView from navigating to them, while any URL that UrlUtils rejects
                // is left for the WebView to load as usual.
                if (UrlUtils.isValidUrl(url)) {
                    try {
                        controller.handleClick(url);
                    } catch (TellalinException e) {
                        // A failed click is only logged; the URL is still consumed, so the page
                        // does not navigate.
                        Logger.printStackTrace("VPAID Click Failed", e);
                    }
                    return true;
                }
                return false;
            }

        });
        /** adding the web chrome client */
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String logString = "FROM JS Console :: " + cm.message();
                Logger.d(logString);
                // Returning true marks the message as handled by this client.
                return true;

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                String logString = "FROM JS Console :: " + message;
                Logger.d(logString);
                // Cancelling the result dismisses the alert without showing a dialog, and the
                // creative's script carries on.
                result.cancel();
                return true;

            }
        });
    }


    /**
     * Releases the WebView if it is still held
     */
    @Override
    public void cleanUp() {
        // Because releaseWebView nulls the field, a second call here or a later onDestroy skips
        // the release.
        if (webView != null) {
            releaseWebView(webView);
        }
    }

    /**
     * Try to clean up the {@param web} which was previously used to show the VPAID ad
     *
     * @param web the @link{WebView} that needs to be cleaned up.
     */
    public void releaseWebView(WebView web) {
        // The destroyed flag limits release to one pass, even when this is called directly with
        // the same WebView again.
        if (web != null && !destroyed) {
            web.clearHistory();
            // Both clients are detached first, so the callbacks above do not fire for the
            // about:blank load below.
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.loadUrl("about:blank");
            web.onPause();
            web.removeAllViews();
            web.destroyDrawingCache();

            // destroy() runs only above KitKat (API 19). On KitKat and older the view is paused
            // and emptied but not destroyed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                web.destroy();
            }
            // Clearing the field makes the null checks in cleanUp, onDestroy, onPause and onResume
            // skip the released view.
            webView = null;
            destroyed = true;

        }
    }




    /**
     * Loads the given HTML into the WebView
     *
     * @param vpaidCadHtml
     */
    @Override
    public void loadHtml(String vpaidCadHtml) {
        try {
            // Throwable is caught, so any failure while loading, including one thrown after
            // release, is only logged.
            webView.loadData(vpaidCadHtml, "text/html", "UTF-8");
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }

    }

    @Override
    public void loadHtmlWithBaseUrl(String baseUrl, String cadHtml) {
        try {
            // The base URL lets relative references in the creative HTML resolve against it; the
            // history URL passed is empty.
            webView.loadDataWithBaseURL(baseUrl, cadHtml, "text/html", "UTF-8", "");
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }

    }



    @Override
    public void onAdCompleted(boolean linkOpen) {
        // Ad events can arrive after the fragment is detached. With no activity the event is
        // dropped before the cast to TellalinAdActivity.
        if (getActivity() == null) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdCompleted(AdType.AD_TYPE_TELLALIN, linkOpen);

    }

    public void refreshVpaid() {
        controller.refresh();
    }

    public void hideProgressBar(boolean isVisible) {

        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onAdStarted() {
        if (getActivity() == null) {
            return;
        }

        ((TellalinAdActivity) getActivity()).onAdStarted(AdType.AD_TYPE_TELLALIN);
        // The info button is set up and shown only when the controller says it should be;
        // otherwise the view with that id is hidden.
        if (controller.shouldShowInfoButton()) {
            controller.setupInfoButton();
            controller.setViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        } else {
            controller.setViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
        }
    }

    @Override
    public void onAdPaused() {

    }

    @Override
    public void onAdResumed() {

    }

    @Override
    public void onAdSkipped() {
        if (getActivity() == null) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdSkipped(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdFailed() {
        if (getActivity() == null) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdFailed(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdInteraction() {
        if (getActivity() == null) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdInteraction(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Activity context = getActivity();
        // Both window flags are set on the host window before the layout and WebView are created.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The host activity must be a TellalinAdActivity, and its campaign feeds both the
        // controller and the tracker below.
        controller = new VpaidAdController(context, this, ((TellalinAdActivity) context).getAdCampaign());
        TellalinVPAIDLayout vpaidLayout = (TellalinVPAIDLayout) controller.createLayout(context);
        webView = vpaidLayout.getWebViewVPAID();

        // The tracker is bound to this WebView here, but tracking only starts in onViewCreated.
        MoatTrackerManager.getInstance().getTracker().createWebAdTracker(webView, ((TellalinAdActivity) context).getAdCampaign());

        progressBar = vpaidLayout.getProgressBar();
        return vpaidLayout;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            releaseWebView(webView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // From HONEYCOMB (API 11) on, the WebView is paused with the fragment and resumed in
            // onResume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        }
    }






    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The clients are installed and tracking is started before controller.start(), so the
        // first load already has them.
        setupWebViewClients();

        MoatTrackerManager.getInstance().getTracker().startWebAdTracking();
        controller.start();
    }
}
