/*
 * A WebView for tests that keeps the frame it is given and measures and places its child views
 * itself, so views laid over a page get real sizes and positions.
 */
package com.tellalin;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's WebView has no page engine, which gives a real WebView its frame and places the
 * views on its page; this one does that part.
 */
class EngineWebView extends WebView {

    EngineWebView(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Writing View's private bounds fields by reflection makes getLeft, getWidth and the rest
        // report this frame. Returning true tells layout that the frame changed.
        ReflectionHelpers.setField(View.class, this, "mLeft", left);
        ReflectionHelpers.setField(View.class, this, "mTop", top);
        ReflectionHelpers.setField(View.class, this, "mRight", right);
        ReflectionHelpers.setField(View.class, this, "mBottom", bottom);
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes whatever size the parent offers, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured at exactly its layout-param size. MATCH_PARENT and
            // WRAP_CONTENT are negative, so they clamp to 0.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(child.getLayoutParams().width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(child.getLayoutParams().height, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
            // Children must carry AbsoluteLayout params. Positions shift by the scroll, so a child
            // at y 40 lands at -960 after the page scrolls by 1000.
            child.layout(params.x - getScrollX(), params.y - getScrollY(), params.x - getScrollX() + child.getMeasuredWidth(),
                    params.y - getScrollY() + child.getMeasuredHeight());
        }
    }
}
