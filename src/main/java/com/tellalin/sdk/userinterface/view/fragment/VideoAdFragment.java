/*
 * Plays a video ad inside a full-screen WebView that hosts the IMA SDK through video.js, and maps
 * the player's events onto TellalinAdActivity callbacks. The page is loaded from a stored wrapper
 * path or from the inline HtmlTemplate. When the page finishes, native calls prepareIMA. The page
 * answers with a "wrapperPrepared" bridge URL, and native then passes the campaign's ad response
 * to initIMAWithTag. The page talks back only by loading bridge-scheme URLs, which handleBridgeUrl
 * intercepts and handleBridgeEvent dispatches. Event trackers from the campaign fire on play, skip
 * and reward, and a close button overlays the player.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.view.assets.ImageAssets;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebChromeClient;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;
import com.tellalin.sdk.utils.ValidationUtils;
import com.tellalin.util.StringHelper;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class VideoAdFragment extends Fragment {
    /**
     * Nothing in this class sets this to false, so addCloseButton always adds the button.
     */
    private boolean showCloseButton = true;
    /**
     * Set by the "skip" event. Once true, it suppresses both the completion callback and the
     * reward on "allAdsCompleted".
     */
    private boolean skipped = false;
    private TellalinWebView webView;

    /**
     * Captured in onCreateView. It serves as the context for the views and trackers and as the
     * target for posting scripts to the main thread.
     */
    private Activity activity;

    /**
     * All three are filled by loadArguments. Any of them stays null if its argument is missing or
     * the read throws.
     */
    protected AdCampaign adCampaign;
    protected AdConfig adConfig;
    protected AdNetworkInfo adNetworkInfo;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();

        // Must run before anything touches adCampaign or adConfig, since the bridge events and
        // trackers read them.
        loadArguments();

        // Enable hardware acceleration
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Hide the phone's status bar
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The WebView becomes the fragment's root view. Because a WebView is itself a ViewGroup,
        // addCloseButton can add the button directly on top of it.
        webView = new TellalinWebView(activity);
        webView.applyDefaultSettings(activity);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(rlp);
        // Black backdrop, so that no white page shows before the player renders.
        webView.setBackgroundColor(Color.BLACK);
        return webView;
    }

    @Override
    public void onDestroy(){
        // Destroyed once and then nulled, so a repeated onDestroy does nothing.
        if (webView != null) {
            webView.destroyView();
        }
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The clients must be in place before loadContent, or the onPageFinished that starts the
        // IMA handshake would be missed. The play-button tracker fires as soon as the view exists,
        // before any ad has loaded.
        setupWebView();
        loadContent();
        addCloseButton(view);
        fireTrackers(TellalinEvents.VIDEO_EVENT_PLAY_BUTTON_CLICK.getDescription());
    }

    /**
     * Event names are compared case-insensitively. "adEvent" carries an IMA event type in params.
     * "wrapperPrepared" means the page's wrapper exists and can accept the ad response. Any other
     * name is ignored.
     */
    private void handleBridgeEvent( String event, String params) {
        if ("adEvent".equalsIgnoreCase(event)) {
            handleVideoEvent(params);
        }
        else if ("wrapperPrepared".equalsIgnoreCase(event)) {
            try{
                // Newlines are removed and the rest is escaped, so the response fits inside a
                // single-quoted JS literal. The false flag makes the page treat it as an ad
                // response rather than a tag URL. Any failure, such as a null campaign or
                // response, closes the ad.
                runJavascript("initIMAWithTag('" + escapeJavascriptString(adCampaign.getResponse().replaceAll("\n", "")) + "', false)");
            }
            catch(Exception exception){
                Logger.printStackTrace(exception);
                closeAd();
            }
        }
    }

    private static String escapeJavascriptString(String value) {
        // 16 extra chars of headroom for escapes before the builder has to grow.
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': builder.append("\\\\"); break;
                case '\'': builder.append("\\'"); break;
                case '"': builder.append("\\\""); break;
                case '\r': builder.append("\\r"); break;
                case '\n': builder.append("\\n"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '%' || c == '<' || c == '>') {
                        builder.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.toString();
    }

    private void setupWebView() {
        webView.setWebChromeClient(new TellalinWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page load starts the handshake. Logger's flag is passed as the
                // wrapper's debug option.
                runJavascript("prepareIMA(" + Logger.getShouldLog() + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged. The ad is not closed here.
                Logger.e("webView error: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes bridge URLs, so the WebView never tries to navigate to
                // the custom scheme.
                if (handleBridgeUrl(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    // Bridge URLs have the form pokktbridge://<event>?params=<url-encoded params>
    private boolean handleBridgeUrl(String url) {
        // Empty or non-bridge URLs return false, leaving the WebView to load them normally.
        if (!StringHelper.isNotEmpty(url) || !url.startsWith("pokktbridge://")) {
            return false;
        }

        String commandUrl = url.substring("pokktbridge://".length());

        // The regex escapes '?'. For example, the prefix followed by adEvent?params=start splits
        // into "adEvent" and "start". Without "?params=" there is one component, and params
        // becomes null.
        String[] components = commandUrl.split("\\?params=");
        String event = components[0];
        try{
            // Decoding or handler errors are logged, and the URL still counts as handled.
            handleBridgeEvent(event, components.length > 1 ? URLDecoder.decode(components[1], "UTF-8") : null);
        }catch(Throwable e){
            Logger.printStackTrace(e);
        }
        return true;
    }

    private void loadContent () {
        // A non-empty stored wrapper path wins. Otherwise the inline template is loaded with an
        // empty base URL.
        String htmlWrapperPath = Store.getInstance(activity).getHtmlWrapperPath();
        if (htmlWrapperPath != null && htmlWrapperPath.length() > 0) {
            webView.loadUrl(htmlWrapperPath);
        }
        else {
            String html = HtmlTemplate.getHtml();
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Maps IMA event type names reported by the page onto activity callbacks. Most cases do
     * nothing when the host is not a TellalinAdActivity.
     */
    private void handleVideoEvent(String event) {
        // An "adEvent" bridge URL without params arrives here as null. Switching on a null String
        // throws, and handleBridgeUrl catches and logs it.
        Logger.i("handling video ad event: " + event);

        switch (event) {
            case "loaded": {
                // The template sets autoPlayAdBreaks to false, so playback starts only when native
                // calls playAd after "loaded".
                runJavascript("playAd();");
                break;
            }
            case "start": {
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) {
                    break;
                }
                ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);
                break;
            }
            case "skip": {
                // Recorded before the host check, so a skip still blocks the reward even if the
                // host is not a TellalinAdActivity.
                skipped = true;
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) {
                    break;
                }
                fireTrackers(TellalinEvents.VIDEO_EVENT_SKIP.getDescription());
                ((TellalinAdActivity) getActivity()).onAdSkipped(AdType.AD_TYPE_TELLALIN);
                break;
            }
            case "allAdsCompleted": {
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) {
                    break;
                }
                // The order is completed (unless skipped), then closed, then rewarded. A rewarded
                // ad therefore reports onAdClosed before onAdRewarded.
                if(!skipped){
                    ((TellalinAdActivity) getActivity()).onAdCompleted(AdType.AD_TYPE_TELLALIN);
                }
                closeAd();
                // adConfig must be non-null by this point. The reward needs both no skip and
                // isRewarded.
                if(!skipped && adConfig.isRewarded) {
                    fireTrackers(TellalinEvents.VIDEO_EVENT_GRATIFICATION.getDescription());
                    ((TellalinAdActivity) getActivity()).onAdRewarded(AdType.AD_TYPE_TELLALIN);
                }
                break;
            }
            case "adError": {
                if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) {
                    break;
                }
                ((TellalinAdActivity) getActivity()).onAdFailed(AdType.AD_TYPE_TELLALIN);
                // The failure is reported before the close, so the activity sees onAdFailed first.
                closeAd();
                break;
            }
            case "pause":
            case "resume":
            case "firstquartile":
            case "midpoint":
            case "thirdquartile":
            case "click":
            case "complete": {
                // Progress and interaction events are accepted without any action. Only names not
                // listed here are logged as unhandled.
                break;
            }
            default: {
                Logger.d("unhandled event triggered: " + event);
            }
        }
    }

    /**
     * WebView calls have to run on the main thread, so the script is posted there through the
     * captured activity.
     */
    private void runJavascript(final String script) {
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on, evaluateJavascript runs the script and the returned value is
                    // ignored. Older versions run it by loading a "javascript:" URL.
                    webView.evaluateJavascript(script, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                        }
                    });
                }
                else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        }, activity);
    }

    /**
     * The button is transparent with the close image and is added with the parent's default layout
     * params. A tap reports the close through closeAd, never as a card click.
     */
    private void addCloseButton(View view) {
        if (! showCloseButton) {
            return;
        }
        ImageButton closeButton = new ImageButton(activity);
        closeButton.setId(1011);
        closeButton.setBackgroundColor(0);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });
        closeButton.setImageBitmap(ImageAssets.getCloseButtonImage());
        // CENTER_CROP fills the button's bounds with the close image.
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewGroup) view).addView(closeButton);
    }

    /**
     * Reads the campaign, config and network info by their keys. A null arguments bundle or a
     * failed cast is caught and logged, and leaves the unread fields null.
     */
    private void loadArguments(){
        try {
            adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            adNetworkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        }
        catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Only reports the close to the activity, as AD_TYPE_TELLALIN with isCurrentCardClick false.
     * It does nothing when the host is not a TellalinAdActivity.
     */
    private void closeAd() {
        if (getActivity() == null || !(getActivity() instanceof TellalinAdActivity)) {
            return;
        }
        ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, false);
    }

    /**
     * Looks up the campaign's tracker URLs under the event's description. A missing map or key is
     * logged and skipped. Each non-empty URL is trimmed and sent as a TrackerRequest with the
     * application context and the campaign's offer id.
     */
    private void fireTrackers(String eventType) {
        if (adCampaign.getTrackers() == null || !adCampaign.getTrackers().containsKey(eventType)) {
            Logger.i("no trackers found for " + eventType);
            return;
        }
        List<String> trackerList = adCampaign.getTrackers().get(eventType);
        if (trackerList != null && !trackerList.isEmpty()) {
            for (String url : trackerList) {
                if (StringHelper.isNotEmpty(url)) {
                    url = url.trim();
                    new TrackerRequest(activity.getApplicationContext(), url, adCampaign.getOfferId()).execute();
                }
            }
        }
    }

    /**
     * Holds the fallback page that is used when no stored wrapper path exists.
     */
    private static class HtmlTemplate {
        /**
         * The page defines a console logger and a bridge whose notifyNative loads the
         * bridge-scheme URL operation?params=value in a short-lived iframe. prepareIMA builds the
         * video.js player with IMA, registers an ad-break-ready listener and notifies
         * "wrapperPrepared". initIMAWithTag sets the ad response or tag and requests ads. Once the
         * ads manager loads, every listed IMA event is forwarded as "adEvent" with its type, and
         * window resizes resize the ads manager. playAd plays the ad break.
         */
        private static String html = "<html>\n" +
                "  <head>\n" +
                "    <link rel=\"stylesheet\" href=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/style.css\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/video-js.min.css\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/videojs.ads.css\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/videojs.ima.css\" />\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div id=\"tellalin-ima-adcontainer\" class=\"tellalin-ima-adcontainer\">\n" +
                "      <div id=\"tellalin-ima-videoplayer\" class=\"tellalin-ima-videoplayer\">\n" +
                "        <video id=\"tellalin-video-ad\" class=\"video-js vjs-default-skin vjs-fullscreen tellalin-video-ad\" autoplay preload=\"auto\"\n" +
                "        poster=\"https://assets.example/video-js-4.12/poster.png\"></video>\n" +
                "      </div>\n" +
                "    </div>\n" +
                "\n" +
                "    <script src=\"https://imasdk.googleapis.com/js/sdkloader/ima3.js\"></script>\n" +
                "    <script src=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/video.min.js\"></script>\n" +
                "    <script src=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/videojs.ads.min.js\"></script>\n" +
                "    <script src=\"https://s3-ap-southeast-1.amazonaws.com/sdkplugin/imasupport/videojs.ima.js\"></script>\n" +
                "    <script type=\"text/javascript\">\n" +
                "      /**\n" +
                "       * console logger\n" +
                "       **/\n" +
                "      (function() {\n" +
                "        var LOG_LEVEL = {\n" +
                "            \"DEBUG\"   : 0,\n" +
                "            \"INFO\"    : 1,\n" +
                "            \"WARNING\" : 2,\n" +
                "            \"ERROR\"   : 3\n" +
                "        };\n" +
                "\n" +
                "        var logLevel = LOG_LEVEL.DEBUG;\n" +
		        "\n" +
                "        var log = window.log = {};\n" +
                "        \n" +
                "        log.d = function(msg) {\n" +
                "            if (logLevel <= LOG_LEVEL.DEBUG) {\n" +
                "                console.log(\"[DEBUG] \" + msg);\n" +
                "            }\n" +
                "        };\n" +
		        "        \n" +
                "        log.i = function(msg) {\n" +
                "            if (logLevel <= LOG_LEVEL.INFO) {\n" +
                "                console.log(\"[INFO] \" + msg);\n" +
                "            }\n" +
                "        };\n" +
                "        \n" +
                "        log.w = function(msg) {\n" +
                "            if (logLevel <= LOG_LEVEL.WARNING) {\n" +
                "                console.log(\"[WARN] \" + msg);\n" +
                "            }\n" +
                "        };\n" +
                "        \n" +
                "        log.e = function(msg) {\n" +
                "            console.log(\"[ERROR] \" + msg);\n" +
                "        };\n" +
                "      } ());\n" +
		        "\n" +
		        "\n" +
		        "\n" +
                "      /**\n" +
                "       * bridge\n" +
                "       **/\n" +
                "      (function() {\n" +
                "        window.tellalinNativeBridge = {};\n" +
                "        window.tellalinNativeBridge.notifyNative = function(operation, params) {\n" +
                "          log.i('notifying native of: ' + operation + ' , with params: ' + params);\n" +
                "          \n" +
                "          var command = operation + \"?params=\" + params;\n" +
                "        \n" +
                "          var iframe = document.createElement(\"IFRAME\");\n" +
                "          iframe.setAttribute(\"src\", \"pokktbridge://\" + command);\n" +
                "          document.documentElement.appendChild(iframe);\n" +
                "          iframe.parentNode.removeChild(iframe);\n" +
                "          iframe = null;\n" +
                "        };\n" +
                "      } ());\n" +
		        "\n" +
		        "\n" +
		        "\n" +
                "      /**\n" +
                "       * TELLALIN-IMA Wrapper\n" +
                "       **/\n" +
                "      var TellalinIMAWrapper = function(debugEnabled) {\n" +
                "        log.i('preparing ima wrapper for tellalin...');\n" +
		        "\n" +
                "        this.player = videojs('tellalin-video-ad');\n" +
                "        this.player.fluid(true);\n" +
		        "\n" +
                "        // Remove controls from the player on iPad to stop native controls from stealing our click\n" +
                "        if (navigator.userAgent.match(/iPad/i) || navigator.userAgent.match(/Android/i)){\n" +
                "          var contentPlayer =  document.getElementById('content_video_html5_api');\n" +
                "          if (contentPlayer != null && contentPlayer.hasAttribute('controls')) {\n" +
                "            contentPlayer.removeAttribute('controls');\n" +
                "          }\n" +
		        "\n" +
                "          this.player.controls(false);\n" +
                "        }\n" +
		        "\n" +
                "        var options = {\n" +
                "          debug: debugEnabled,\n" +
                "          id: 'tellalin-video-ad',\n" +
                "          autoPlayAdBreaks: false,\n" +
                "          showControlsForJSAds: false,\n" +
                "          adsManagerLoadedCallback: this.adsManagerLoadedCallback.bind(this)\n" +
                "        };\n" +
                "        this.player.ima(options);\n" +
		        "\n" +
                "        this.player.ima.setAdBreakReadyListener(function(){\n" +
                "          log.i('ad-break ready, attempting ad playback...');\n" +
                "          this.player.ima.playAdBreak();\n" +
                "        }.bind(this));\n" +
		        "\n" +
                "        tellalinNativeBridge.notifyNative('wrapperPrepared');\n" +
                "      };\n" +
		        "\n" +
                "      TellalinIMAWrapper.prototype.initWithAdTag = function(adTag, isAdTagAUrl) {\n" +
                "        log.i('initializing ima...');\n" +
		        "\n" +
                "        this.player.ima.initializeAdDisplayContainer();\n" +
		        "\n" +
                "        if (isAdTagAUrl) {\n" +
                "          this.player.ima.setContentWithAdTag(null, adTag, false);\n" +
                "        } else {\n" +
                "          this.player.ima.setContentWithAdsResponse(null, adTag, false);\n" +
                "        }\n" +
		        "\n" +
		        "        this.player.ima.requestAds();\n" +
                "      };\n" +
		        "\n" +
                "      TellalinIMAWrapper.prototype.adsManagerLoadedCallback = function(event) {\n" +
                "        log.i('ads-manager loaded, registering remaining listners...');\n" +
                "        \n" +
                "        var events = [\n" +
                "            google.ima.AdEvent.Type.AD_BREAK_READY,\n" +
                "            google.ima.AdEvent.Type.AD_CAN_PLAY,\n" +
                "            google.ima.AdEvent.Type.AD_METADATA,\n" +
                "            google.ima.AdEvent.Type.ALL_ADS_COMPLETED,\n" +
                "            google.ima.AdEvent.Type.CLICK,\n" +
                "            google.ima.AdEvent.Type.COMPLETE,\n" +
                "            google.ima.AdEvent.Type.CONTENT_PAUSE_REQUESTED,\n" +
                "            google.ima.AdEvent.Type.CONTENT_RESUME_REQUESTED,\n" +
                "            google.ima.AdEvent.Type.DURATION_CHANGE,\n" +
                "            google.ima.AdEvent.Type.EXPANDED_CHANGED,\n" +
                "            google.ima.AdEvent.Type.FIRST_QUARTILE,\n" +
                "            google.ima.AdEvent.Type.IMPRESSION,\n" +
                "            google.ima.AdEvent.Type.INTERACTION,\n" +
                "            google.ima.AdEvent.Type.LINEAR_CHANGED,\n" +
                "            google.ima.AdEvent.Type.LOADED,\n" +
                "            google.ima.AdEvent.Type.LOG,\n" +
                "            google.ima.AdEvent.Type.MIDPOINT,\n" +
                "            google.ima.AdEvent.Type.PAUSED,\n" +
                "            google.ima.AdEvent.Type.RESUMED,\n" +
                "            google.ima.AdEvent.Type.SKIPPABLE_STATE_CHANGED,\n" +
                "            google.ima.AdEvent.Type.SKIPPED,\n" +
                "            google.ima.AdEvent.Type.STARTED,\n" +
                "            google.ima.AdEvent.Type.THIRD_QUARTILE,\n" +
                "            google.ima.AdEvent.Type.USER_CLOSE,\n" +
                "            google.ima.AdEvent.Type.VIEWABLE_IMPRESSION,\n" +
                "            google.ima.AdEvent.Type.VOLUME_CHANGED,\n" +
                "            google.ima.AdEvent.Type.VOLUME_MUTED,\n" +
                "            google.ima.AdErrorEvent.Type.AD_ERROR\n" +
                "        ];\n" +
		        "\n" +
                "        for (var index = 0; index < events.length; index++) {\n" +
                "          log.i('registering listner for ' + events[index]);\n" +
                "          this.player.ima.addEventListener(events[index], this.onAdEvent.bind(this));\n" +
                "        }\n" +
		        "\n" +
                "        window.addEventListener('resize', this.onWindowResize.bind(this));\n" +
                "      };\n" +
		        "\n" +
                "      TellalinIMAWrapper.prototype.onAdEvent = function(event) {\n" +
                "        var message = 'Ad event: ' + event.type;\n" +
                "        log.i(message);\n" +
		        "\n" +
                "        // notify this event to native\n" +
                "        window.tellalinNativeBridge.notifyNative('adEvent', event.type);\n" +
                "      };\n" +
		        "\n" +
                "      TellalinIMAWrapper.prototype.playAd = function() {\n" +
                "        this.player.ima.playAdBreak();\n" +
                "      };\n" +
		        "\n" +
                "      TellalinIMAWrapper.prototype.onWindowResize = function() {\n" +
                "        var adContainer = document.getElementById('tellalin-ima-adcontainer');\n" +
                "          var videoElement = document.getElementById('tellalin-video-ad');\n" +
                "          var adContainerWidth = adContainer.offsetWidth;\n" +
                "          var videoHeight = videoElement.offsetHeight;\n" +
		        "\n" +
                "          var adsManager = this.player.ima.getAdsManager();\n" +
                "          if (adsManager) {\n" +
                "            adsManager.resize(adContainerWidth, videoHeight, google.ima.ViewMode.NORMAL);\n" +
                "          }\n" +
                "      };\n" +
		        "\n" +
                "      function prepareIMA(debugEnabled) {\n" +
                "        window.imaAds = new TellalinIMAWrapper(debugEnabled);\n" +
                "      }\n" +
		        "\n" +
                "      function initIMAWithTag(adTag, isAdTagAUrl) {\n" +
                "        window.imaAds.initWithAdTag(adTag, isAdTagAUrl);\n" +
                "      }\n" +
		        "\n" +
                "      function playAd() {\n" +
                "        window.imaAds.playAd();\n" +
                "      }\n" +
                "      \n" +
                "    </script>\n" +
                "  </body>\n" +
                "</html>\n";

        /**
         * Returns the same static string on every call.
         */
        public static String getHtml() {
            return html;
        }
    }
}
