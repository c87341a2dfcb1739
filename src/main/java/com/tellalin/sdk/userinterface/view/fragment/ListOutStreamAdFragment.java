/*
 * Inserts one video ad row into a host ListView by replacing the list's adapter with a wrapper
 * that moves every row at or after adPosition down by one. The host calls setup with the list,
 * activity and position, then calls wrapAdapter once the list already holds a BaseAdapter. The
 * wrapper builds the shared playerLayout the first time the ad row is requested and returns that
 * same view on every later request. Visibility combines the list's visible position range with the
 * inherited on-screen size check, and onViewCreated uses it to start playback or mark the layout
 * as paused by scroll. A global layout listener re-applies the player view's layout after each
 * orientation change, compared against lastOrientation.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;

public class ListOutStreamAdFragment extends OutStreamAdFragment {

    /**
     * Set by setup and replaced in onAttach; it is used to build the player layout and to read the
     * current orientation.
     */
    private Context context;
    private ListView listView;
    /**
     * Index of the ad row in the list's own coordinates; any other row at a higher index maps to
     * the wrapped adapter at that index minus one.
     */
    private int adPosition = 0;
    /**
     * Orientation last seen by hasOrientationChanged, first taken in onAttach.
     */
    private int lastOrientation;

    /**
     * Adapter that shows the wrapped adapter's rows with one extra row at adPosition, forwarding
     * the wrapped adapter's change notifications.
     */
    private class ListAdapterWrapper extends BaseAdapter {

        private final BaseAdapter wrappedAdapter;

        ListAdapterWrapper(BaseAdapter wrapped) {
            this.wrappedAdapter = wrapped;
            // The host's changes to its own adapter reach the list through this one.
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            // Adds one row for the ad unless adPosition lies beyond the wrapped data. Example:
            // with 10 wrapped rows, adPosition 3 gives 11 and adPosition 10 also gives 11, putting
            // the ad last; adPosition 12 gives 10.
            return adPosition > wrappedAdapter.getCount() ? wrappedAdapter.getCount() : 1 + wrappedAdapter.getCount();
        }

        @Override
        public Object getItem(int pos) {
            // The ad row returns -1 instead of a wrapped item; rows after it read the wrapped item
            // one index lower, so pos 5 with adPosition 3 reads wrapped item 4.
            if (pos == adPosition)
                return -1;
            else return pos > adPosition ? wrappedAdapter.getItem(pos - 1) : wrappedAdapter.getItem(pos);

        }

        @Override
        public long getItemId(int pos) {
            // The ad row's id is its own position; other rows take the wrapped adapter's ids with
            // the same index shift as getItem.
            if (pos == adPosition)
                return pos;
            else return pos > adPosition ? wrappedAdapter.getItemId(pos - 1) : wrappedAdapter.getItemId(pos);
        }

        @Override
        public int getViewTypeCount() {
            // Only the wrapped adapter's types are counted, because the ad row reports
            // IGNORE_ITEM_VIEW_TYPE and needs no slot of its own.
            return wrappedAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int pos) {
            // The ad row is never recycled; the others keep the wrapped adapter's row types.
            if (pos == adPosition)
                return IGNORE_ITEM_VIEW_TYPE;
            return wrappedAdapter.getItemViewType(pos > adPosition ? pos - 1 : pos);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            if (pos == adPosition) {
                // The player layout is built once and kept in the shared field, so every later
                // request for the ad row returns the same view.
                if (playerLayout == null) {
                    playerLayout = new TellalinOutStreamAdPlayerLayout(context, ListOutStreamAdFragment.this);
                    // After a rotation, the player view gets a full-width layout 300 pixels high,
                    // centred in its parent. The pass returns early if playerView doesn't exist
                    // yet or the orientation is neither landscape nor portrait. Because
                    // hasOrientationChanged has already stored the new value, that early return is
                    // not retried for the same rotation.
                    playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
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
                    // AbsListView.LayoutParams are used because the layout is returned as a list
                    // row; its 300-pixel height matches the player view's.
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                    playerLayout.setLayoutParams(layoutParams);
                    playerLayout.setId(1012);
                }

                // Each time the ad row is bound, playback is tried if nothing is playing and the
                // play image state is 1; tryPlay then chooses between a first start and a resume.
                if (playerLayout != null && !isPlaying() && playerController != null && getPlayImageState() == 1) {
                    tryPlay();
                }
                return playerLayout;
            }

            // Index into the wrapped adapter: rows after the ad move back by one.
            int newPosition = pos > adPosition ? pos - 1 : pos;

            // Handing the player layout to the wrapped adapter as convertView would let that
            // adapter rebind the ad view as one of its own rows.
            if (view instanceof TellalinOutStreamAdPlayerLayout) {
                // Child views are getting reused!
                // Make sure that you pass `null` as `convertView` to the wrapped adapter
                return wrappedAdapter.getView(newPosition, null, parent);
            }
            return wrappedAdapter.getView(newPosition, view, parent);
        }
    }


    /**
     * Call this before the fragment's view is created and before wrapAdapter, since both read
     * listView; position counts the ad row itself.
     */
    public void setup(ListView listView, Activity activity, int position) {
        this.context = activity;
        this.adPosition = position;
        this.listView = listView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Baseline orientation for hasOrientationChanged.
        lastOrientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The player view gets the same full-width, 300-pixel, centred layout that the rotation
        // listener applies.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(params);
        // Playback starts at most once from here, and only when the ad row is on screen; otherwise
        // the layout's isPausedDueToScroll flag is set.
        if (isMostlyVisible() && !hasStarted) {
            hasStarted = true;
            startPlayback();
        } else {
            playerLayout.isPausedDueToScroll = true;
        }
        playerLayout.setScrollListener();
    }

    @Override
    public boolean isMostlyVisible() {
        // The ad row must lie between the list's first and last visible positions before the
        // inherited size check runs; adPosition 3 with visible rows 0 to 5 passes the range test.
        return adPosition >= listView.getFirstVisiblePosition() && adPosition <= listView.getLastVisiblePosition() && super.isMostlyVisible();
    }

    public void wrapAdapter() {
        // The list's current adapter must be a BaseAdapter or this cast throws.
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        BaseAdapter wrapper = new ListAdapterWrapper(adapter);
        listView.setAdapter(wrapper);
    }

    private boolean hasOrientationChanged() {
        // Reports a change once per rotation by storing the new value, so later calls return false
        // until the orientation changes again.
        if (lastOrientation != context.getResources().getConfiguration().orientation) {
            lastOrientation = context.getResources().getConfiguration().orientation;
            return true;
        }
        return false;
    }
}
