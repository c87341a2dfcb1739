/*
 * Builds the VPAID player on a black FrameLayout: a full-size web view, a centred spinner, an Info
 * button in the top end corner and an info pop-up that starts hidden. Only the web view and the
 * spinner are kept in fields. The button and the pop-up can be reached only through their tags.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;

/**
 * The VPAID player: the creative's web view, a progress bar while it loads, and the info button
 * with its pop-up.
 */
public class TellalinVPAIDLayout extends FrameLayout {

    private final TellalinWebView webView;
    private final ProgressBar progressBar;

    public TellalinVPAIDLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        webView = new TellalinWebView(context);
        // Settings are applied before the web view is added to the layout.
        webView.applyDefaultSettings(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        // The spinner has no tag, so getProgressBar is the only way to reach it.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The button is a local variable, so a caller must look it up by its tag to attach a
        // listener.
        Button info = new Button(context);
        info.setTag("tellalin_tag_trigger_info_button");
        info.setText("Info");
        addView(info, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        TextView popUp = new TextView(context);
        popUp.setTag("tellalin_tag_info_pop_up");
        popUp.setBackgroundColor(Color.WHITE);
        popUp.setTextColor(Color.BLACK);
        // GONE means the pop-up takes no space and is not drawn. It gets no text here, so whoever
        // shows it must fill it in.
        popUp.setVisibility(GONE);
        // It is added last, so when shown it covers the web view, the spinner and the button.
        addView(popUp, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public TellalinWebView getWebViewVPAID() {
        return webView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
