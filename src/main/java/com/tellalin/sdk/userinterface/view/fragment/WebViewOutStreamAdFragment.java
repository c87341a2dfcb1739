/*
 * Overlays the out-stream video player on a WebView page and keeps it over a slot that a script
 * agent reports in page coordinates. initAgent must run first. It creates the OsvadAgent, whose
 * script-initialized callback marks the agent ready, sizes it and adds the player layout to the
 * WebView. The agent's resize callback turns the slot's page rectangle into pixels and moves the
 * layout there. Both callbacks post their view work to the main thread. Playback starts from
 * updateAdBounds once the layout is mostly visible, and destroyPlayer also tears down the WebView.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.osvad.OsvadAgent;
import com.tellalin.sdk.osvad.OsvadAgentListener;
import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;
import com.tellalin.sdk.utils.ValidationUtils;

public class WebViewOutStreamAdFragment extends OutStreamAdFragment {

    /**
     * Set by initAgent, setActivity and onAttach; updateAgentSize casts it to Activity.
     */
    private Context context;
    private OsvadAgent osvadAgent;
    /**
     * Set only by the script-initialized callback; bounds updates are ignored until then.
     */
    private boolean agentReady = false;

    /**
     * The agent is given the screen's shorter side as width and 300 pixels as height, both divided
     * by the WebView scale into page units. Example: a 1080 by 1920 screen at scale 3 gives 360 by
     * 100.
     */
    private void updateAgentSize(float scale) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        width = Math.min(width, height);
        osvadAgent.setSize(width / scale, 300 / scale);
    }

    private void updateAdBounds(Rect bounds) {
        if (!agentReady) {
            Logger.e("cannot play video as agent is not ready!");
            return;
        }

        if (playerLayout != null) {
            // The layout is placed at the slot's left and top with the slot's width, and its
            // height is the larger of the slot's height and 300 pixels; a slot 200 high gets 300.
            if (bounds.height() > 300) {
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams
                        (bounds.width(), bounds.height(), bounds.left, bounds.top);
                playerLayout.setLayoutParams(params);
            } else {
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams
                        (bounds.width(), 300, bounds.left, bounds.top);
                playerLayout.setLayoutParams(params);
            }

            // Playback is considered only while the play button is in state 1. It starts once when
            // the layout is mostly visible; otherwise, if the layout isn't visible enough, it is
            // marked as paused by scroll.
            if(playerView.getOSPlayButton().getState()==1) {

                if (isMostlyVisible() && !hasStarted) {
                    hasStarted = true;
                    startPlayback();
                } else {
                    if (!isMostlyVisible()) {
                        playerLayout.isPausedDueToScroll = true;
                    }
                }

            }
        }
    }

    /**
     * initAgent must have run first, since osvadAgent is dereferenced.
     */
    public void setActivity(Activity activity){
        this.context = activity;
        osvadAgent.onActivityChanged();
    }

    public void initAgent(final Activity activity, WebView webView) {
        context = activity;
        osvadAgent = new OsvadAgent(activity, webView,
                new OsvadAgentListener() {
                    @Override
                    public void onScriptInitialized() {
                        Logger.i("osvad script init done!");
                        // The ready flag is set before view work is posted to the main thread, so
                        // that work and any later resize pass the check in updateAdBounds.
                        agentReady = true;
                        ValidationUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateAgentSize(osvadAgent.getWebView().getScale());
                                addAgentView();
                            }
                        },(Activity) context);
                    }

                    @Override
                    public void onResized(int x, int y, int w, int h, final float scale) {
                        Logger.i("WV Resized:  posX " + x + " posY " + y + " width " + w + " height " + h);
                        // Page coordinates are multiplied by the scale to get pixels. The rect spans
                        // the slot from its position over its width and height.
                        final Rect rect = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + w) * scale), (int) ((y + h) * scale));
                        Logger.i("WV Resized:after scaling " + rect);

                        // The bounds are applied first, and then the agent's size is refreshed
                        // with the new scale.
                        ValidationUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateAdBounds(rect);
                                updateAgentSize(scale);
                            }
                        },activity);
                    }

                    @Override
                    public void onVisibilityChanged(boolean visibility) {
                        Logger.i("is osvad agent visible on web page: " + visibility);
                    }
                }, Logger.getShouldLog());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike the other out-stream fragments, playback isn't started here; updateAdBounds
        // starts it once the agent reports the slot.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(params);
        playerLayout.setScrollListener();

    }


    @Override
    public void destroyPlayer() {
        super.destroyPlayer();
        if (osvadAgent!=null && osvadAgent.getWebView() != null) {
            osvadAgent.getWebView().clearHistory();
            osvadAgent.getWebView().setWebChromeClient(null);
            osvadAgent.getWebView().setWebViewClient(null);
            osvadAgent.getWebView().loadUrl("about:blank");
            osvadAgent.getWebView().onPause();
            osvadAgent.getWebView().removeAllViews();
            osvadAgent.getWebView().destroyDrawingCache();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                osvadAgent.getWebView().destroy();
            }
        }
    }


    public void addAgentView() {
        // The first call creates the layout with a black background, full width and 300 pixels
        // high, and adds it to the WebView; later calls ask the agent to refresh its layout
        // instead.
        if (playerLayout == null) {
            playerLayout = new TellalinOutStreamAdPlayerLayout(context, this);
            playerLayout.setBackgroundColor(Color.BLACK);
            playerLayout.setId(1012);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
            playerLayout.setLayoutParams(params);
            osvadAgent.getWebView().addView(playerLayout);
        } else {
            osvadAgent.updateLayout();
        }
    }

}
