package com.tellalin.sdk.osvad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.userinterface.card.OutStreamListener;
import com.tellalin.sdk.userinterface.view.fragment.OutStreamAdFragment;
import com.tellalin.sdk.utils.ValidationUtils;

/**
 * The slot an out-stream ad plays in, inside the app's own screen. Once attached it takes the ad's
 * player fragment into itself; with the scroll listener set, the ad plays while it is mostly
 * visible and pauses when scrolled away.
 */
public class TellalinOutStreamAdPlayerLayout extends RelativeLayout {

    /**
     * Set only when scrolling paused a playing ad. A pause from elsewhere leaves it false, so
     * scrolling back does not restart that ad.
     */
    public boolean isPausedDueToScroll;
    private final OutStreamAdFragment fragment;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    public TellalinOutStreamAdPlayerLayout(Context context, OutStreamAdFragment fragment) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the layout is attached again, the fragment must not be added twice. It goes into this
        // layout's id, so the layout needs an id, and its context must be an Activity.
        if (!fragment.isAdded()) {
            ((Activity) getContext()).getFragmentManager().beginTransaction().add(getId(), fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * From now on the ad pauses when scrolled away and plays again, if scrolling paused it or kept
     * it from starting, once it is mostly visible.
     */
    public void setScrollListener() {
        // Prevents a second listener that would play and pause the ad alongside the first.
        if (scrollListener == null) {
            final OutStreamListener.Callback ad = fragment;
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (ad.isMostlyVisible()) {
                        if (isPausedDueToScroll) {
                            isPausedDueToScroll = false;
                            ad.tryPlay();
                        }
                    } else if (ad.isPlaying()) {
                        isPausedDueToScroll = true;
                        ad.tryPause();
                    }
                }
            };
            getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Stops following the scrolling, removes the player and leaves the app's screen; a list row,
     * which a list does not let go, is hidden instead. The views are changed on the main thread,
     * whichever thread the player reports from.
     */
    public void destroyPlayer() {
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Removed before the view leaves its parent, so it comes off the same observer it
                // was added to.
                if (scrollListener != null) {
                    getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    scrollListener = null;
                }
                if (fragment.isAdded()) {
                    ((Activity) getContext()).getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                // AdapterView does not support removeView, so a list row stays in place and is
                // only hidden.
                if (getParent() instanceof AdapterView) {
                    setVisibility(GONE);
                } else if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(TellalinOutStreamAdPlayerLayout.this);
                }
            }
        }, (Activity) getContext());
    }
}
