/*
 * WebView for card content, with two entry points. applyDefaultSettings configures scrolling,
 * focus, JavaScript, storage, caching, media and cookie sync before use, and destroyView tears the
 * view down when the card is done. Below O_MR1 both use CookieSyncManager: setup starts sync and
 * teardown stops it.
 */
package com.tellalin.sdk.userinterface.view.layout.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Use this for any web view cards
 */
public class TellalinWebView extends WebView  {



    public TellalinWebView(Context context) {
        super(context);

    }

    public void destroyView() {
        // Detaching both clients before loading about:blank keeps their callbacks from firing
        // during teardown.
        this.clearHistory();
        this.setWebChromeClient(null);
        this.setWebViewClient(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            CookieSyncManager.getInstance().stopSync();
        }
        this.loadUrl("about:blank");
        this.onPause();
        this.removeAllViews();
        this.destroyDrawingCache();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
            CookieSyncManager.getInstance().stopSync();
        }
        // destroy() runs only above KitKat; older releases are only paused and emptied.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            this.destroy();
        }

    }


    @SuppressLint("SetJavaScriptEnabled")
    public void applyDefaultSettings(Context context) {


        this.setScrollContainer(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setFocusableInTouchMode(true);
        // Focus is requested on each press and release so inputs in the page can take keyboard
        // input. Returning false still lets the WebView handle the touch itself.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View  v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // JavaScript and DOM storage are on for card scripts, while cross access from file URLs
        // stays off and mixed content is blocked on the versions that support those settings.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setSaveFormData(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getSettings().setAllowContentAccess(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From JELLY_BEAN_MR1 on, media can start without a user tap.
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        this.setBackgroundColor(Color.TRANSPARENT);
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setDatabaseEnabled(true);
        // Database, app cache and geolocation data are all stored in the app's cache directory.
        this.getSettings().setDatabasePath(context.getCacheDir().getAbsolutePath());
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
        this.getSettings().setGeolocationEnabled(true);
        this.getSettings().setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();
        }


        /** Enable web contents debugging for debuggable apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Debugging is turned on only when the host app is built debuggable. The switch is
            // static, so it covers every WebView in the process.
            if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

    }


}
