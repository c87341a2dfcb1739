/*
 * Places the out-stream video player inside a host ViewGroup. setup supplies the container and
 * activity, and addAdView builds the shared playerLayout once, sets the container's height to 300
 * pixels and adds the layout to it. When the fragment's view is created, the player view is sized
 * and centred, the scroll listener is set, and playback starts if the layout is mostly visible and
 * hasn't started. A global layout listener re-applies the player view's layout after each
 * orientation change, compared against lastOrientation taken in onAttach.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;

public class ViewGroupOutStreamAdFragment extends OutStreamAdFragment {

    /**
     * Set by setup and replaced in onAttach; addAdView needs it to be non-null.
     */
    private Context context;
    private ViewGroup container;
    /**
     * Orientation last seen by hasOrientationChanged.
     */
    private int lastOrientation;

    public void setup(ViewGroup container, Activity activity) {
        this.context = activity;
        this.container = container;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        lastOrientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(params);
        playerLayout.setScrollListener();
        // Playback starts at most once from here; otherwise the layout's isPausedDueToScroll flag
        // is set.
        if (isMostlyVisible() && !hasStarted) {
            hasStarted = true;
            startPlayback();
        } else {
            playerLayout.isPausedDueToScroll = true;
        }
    }

    @Override
    public boolean isMostlyVisible() {
        // Visibility here rests only on the inherited size-ratio check, with no extra position
        // test.
        return super.isMostlyVisible();
    }

    public void addAdView() {
        // Calls after the first add no second layout.
        if (playerLayout == null) {
            playerLayout = new TellalinOutStreamAdPlayerLayout(context, this);
            playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // After a rotation, the player view gets a full-width, 300-pixel,
                            // centred layout once it exists. Because the new orientation is
                            // already stored, an early return is not retried for that rotation.
                            if (hasOrientationChanged()) {
                                int orientation = context.getResources().getConfiguration().orientation;
                                RelativeLayout.LayoutParams params;
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (playerView == null)
                                        return;
                                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    if (playerView == null)
                                        return;
                                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                                } else {
                                    return;
                                }

                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                playerView.setLayoutParams(params);

                            }
                        }
                    });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
            playerLayout.setLayoutParams(params);
            // The container's current layout params are edited in place, so the container must
            // already have them or this line throws.
            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            containerParams.height = 300;
            container.setLayoutParams(containerParams);
            playerLayout.setId(1012);
            container.addView(playerLayout);
        }
    }

    private boolean hasOrientationChanged() {
        // Reports a change once per rotation by storing the new value.
        if (lastOrientation != context.getResources().getConfiguration().orientation) {
            lastOrientation = context.getResources().getConfiguration().orientation;
            return true;
        }
        return false;
    }
}
