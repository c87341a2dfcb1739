package com.tellalin.sdk.osvad;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tellalin.sdk.debugging.Logger;

/**
 * Talks to the script of a web page that holds an out-stream ad slot. The page reports through the
 * "OsvadAgent" bridge: ready(), resized(x, y, w, h, scale) with the slot's position and size, and
 * visible(flag). The agent asks the page to size the slot (osvad.setSize(w, h)) and to report
 * its position again (osvad.update()).
 */
public class OsvadAgent {

    public static final String BRIDGE = "OsvadAgent";

    private final WebView webView;
    private final OsvadAgentListener listener;
    private final boolean debug;
    private Activity activity;

    public OsvadAgent(Activity activity, WebView webView, OsvadAgentListener listener, boolean debug) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
        this.debug = debug;
        // The page's bridge calls need JavaScript enabled. They reach this object under BRIDGE,
        // the name the page's script calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, BRIDGE);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Bridge methods are called on a WebView background thread, not the main thread. The listener
     * must move any view work to the main thread itself.
     */
    @JavascriptInterface
    public void ready() {
        listener.onScriptInitialized();
    }

    @JavascriptInterface
    public void resized(int x, int y, int w, int h, float scale) {
        listener.onResized(x, y, w, h, scale);
    }

    @JavascriptInterface
    public void visible(boolean visible) {
        listener.onVisibilityChanged(visible);
    }

    public void setSize(float width, float height) {
        // The floats are written in Java's decimal form. For example, width 320 and height 180
        // give "osvad.setSize(320.0, 180.0)".
        run("osvad.setSize(" + width + ", " + height + ")");
    }

    public void updateLayout() {
        run("osvad.update()");
    }

    /**
     * The page is asked to report again when the activity showing it changes.
     */
    public void onActivityChanged() {
        updateLayout();
    }

    private void run(final String script) {
        if (debug) {
            Logger.d("osvad: " + script);
        }
        // evaluateJavascript must run on the WebView's thread, so the call is posted. This lets
        // setSize and updateLayout be called from any thread, bridge calls included.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
