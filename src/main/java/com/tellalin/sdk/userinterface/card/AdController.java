/*
 * Builds the web view of an HTML ad and routes every link the page follows through handleRequest.
 * Subclasses load the page in onViewReady and override onPageLoaded, onLinkClicked and close to
 * add trackers. MRAID commands become ShareLauncher actions, motion-sensor start and stop, or
 * listener calls. Sensor callbacks come back through the MotionCallback methods and are pushed
 * into the page as JavaScript. createView must run before onViewReady, pause, resume or clear,
 * since they all use the webView it creates.
 */
package com.tellalin.sdk.userinterface.card;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tellalin.nexagemraid.feature.AdSettings;
import com.tellalin.nexagemraid.share.ShareLauncher;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.gesture.SwipeInfo;
import com.tellalin.sdk.listeners.MotionCallback;
import com.tellalin.sdk.listeners.MotionSensorManager;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.userinterface.view.assets.ImageAssets;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebChromeClient;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;

import java.util.List;

/**
 * Shows an HTML ad in a TellalinWebView with a close button, and carries out what the page asks:
 * "mraid://close", "mraid://open?url=", "mraid://createCalendarEvent?eventJSON=",
 * "mraid://storePicture?uri=", "mraid://playVideo?uri=", "mraid://playAudio?uri=",
 * "mraid://openCamera", "mraid://startMotion" and "mraid://stopMotion", and the tel:, sms:,
 * smsto:, mailto:, share:, whatsapp: and intent: links. Motion events go back to the page as
 * mraid.fireMotionEvent(type, value).
 */
public abstract class AdController implements MotionCallback {

    protected final Activity activity;
    protected final AdListener listener;
    protected final AdCampaign campaign;
    /**
     * Null until createView. fireMotionEvent checks for that, but pause, resume and clear do not.
     */
    protected TellalinWebView webView;
    private final ShareLauncher shareLauncher;

    protected AdController(Activity activity, AdListener listener, AdCampaign campaign) {
        this.activity = activity;
        this.listener = listener;
        this.campaign = campaign;
        // One launcher per controller, used for every device action the ad asks for and for the
        // default link handling.
        this.shareLauncher = new ShareLauncher(activity, new AdSettings(activity));
    }

    /**
     * Loads the ad's page once the view is attached.
     */
    public abstract void onViewReady();

    /**
     * The page has loaded: the ad is on screen.
     */
    protected void onPageLoaded() {
        // The base version reports every page finish. Subclasses that must report only once keep
        // their own flag.
        listener.onAdDisplayed();
    }

    /**
     * Opens an ordinary link the page follows; the default opens it in the browser.
     */
    protected void onLinkClicked(String url) {
        shareLauncher.openLink(url);
    }

    public View createView() {
        webView = new TellalinWebView(activity);
        webView.applyDefaultSettings(activity);
        webView.setWebChromeClient(new TellalinWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, for example after a reload or a new
                // navigation, so onPageLoaded may be called repeatedly.
                onPageLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the URL itself. Only unknown
                // schemes fall through to the web view.
                return handleRequest(url);
            }
        });
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView close = new ImageView(activity);
        // The close button is found by this tag elsewhere, so the tag must stay as it is.
        close.setTag("tellalin_tag_img_btn_close");
        close.setImageBitmap(ImageAssets.getCloseButtonImage());
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button always closes without gratification. Only subclasses or the
                // page decide otherwise.
                close(false);
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return layout;
    }

    /**
     * Motion sensing is stopped before the listener hears of the close, so no motion event reaches
     * a page that is going away.
     */
    protected void close(boolean isGratify) {
        MotionSensorManager.getInstance().stop();
        listener.onAdClosed(isGratify);
    }

    /**
     * True when the request was the ad's own and was carried out here.
     */
    public boolean handleRequest(String url) {
        Logger.d("ad request " + url);
        Uri uri = Uri.parse(url);
        // A URL without a scheme becomes "", which reaches the default case and is left to the web
        // view.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        switch (scheme) {
            case "mraid":
                handleMraid(uri.getHost(), uri);
                return true;
            case "tel":
                // The launchers receive the whole URL, scheme included, and not just the number or
                // address.
                shareLauncher.dialNumber(url);
                return true;
            case "sms":
            case "smsto":
                shareLauncher.sendSms(url);
                return true;
            case "mailto":
                shareLauncher.sendEmail(url);
                return true;
            case "share":
                shareLauncher.sendPlainEmail(url);
                return true;
            case "whatsapp":
                shareLauncher.shareToWhatsApp(url);
                return true;
            case "intent":
                shareLauncher.openHtmlCardAction(url, null);
                return true;
            case "http":
            case "https":
                // http and https links never load inside the ad's web view. They go to
                // onLinkClicked, which subclasses use to count clicks.
                onLinkClicked(url);
                return true;
            default:
                return false;
        }
    }

    private void handleMraid(String command, Uri uri) {
        if ("close".equals(command)) {
            close(false);
        } else if ("open".equals(command)) {
            String url = uri.getQueryParameter("url");
            if (url != null && !handleRequest(url)) {
                shareLauncher.openLink(url);
            }
        } else if ("createCalendarEvent".equals(command)) {
            shareLauncher.addCalendarEvent(uri.getQueryParameter("eventJSON"));
        } else if ("storePicture".equals(command)) {
            shareLauncher.downloadPicture(uri.getQueryParameter("uri"));
        } else if ("playVideo".equals(command)) {
            shareLauncher.playVideo(uri.getQueryParameter("uri"));
        } else if ("playAudio".equals(command)) {
            shareLauncher.playAudio(uri.getQueryParameter("uri"));
        } else if ("openCamera".equals(command)) {
            shareLauncher.openCamera();
        } else if ("startMotion".equals(command)) {
            // Registers this controller as the sensor manager's callback, so onShake, onTilt and
            // onSwipe start arriving.
            MotionSensorManager.getInstance().start(activity, this);
        } else if ("stopMotion".equals(command)) {
            MotionSensorManager.getInstance().stop();
        } else if ("reward".equals(command)) {
            // "reward" is handled even though the class description does not list it. It only
            // tells the listener; the ad stays open.
            listener.onAdRewarded();
        } else {
            Logger.e("unsupported ad request: " + uri);
        }
    }

    private void fireMotionEvent(final String type, final String value) {
        if (webView == null) {
            return;
        }
        // Posting moves the JavaScript call onto the web view's UI thread, which WebView calls
        // require whatever thread the sensor reports from.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // A tilt of 30 degrees becomes mraid.fireMotionEvent('tilt', '30'). A shake sends
                // an empty value.
                webView.loadUrl("javascript:mraid.fireMotionEvent('" + type + "', '" + value + "')");
            }
        });
    }

    @Override
    public void onShake() {
        fireMotionEvent("shake", "");
    }

    @Override
    public void onTilt(int angle) {
        fireMotionEvent("tilt", String.valueOf(angle));
    }

    @Override
    public void onSwipe(SwipeInfo swipe) {
        fireMotionEvent("swipe", swipe.getDirection());
    }

    protected void sendTrackers(List<String> urls) {
        // The application context is used so that tracker requests do not depend on the activity.
        TrackerRequest.sendAll(activity.getApplicationContext(), urls, campaign.getOfferId());
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    public void clear() {
        // Sensors are stopped before the view is destroyed, so a late motion event has no
        // destroyed view to post to.
        MotionSensorManager.getInstance().stop();
        webView.destroyView();
    }
}
