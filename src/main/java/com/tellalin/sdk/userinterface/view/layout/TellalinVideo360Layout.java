package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.TextView;

/**
 * The player for 360° videos: the same controls, a GL surface that the 360° renderer draws the
 * video on, and a 360 badge.
 */
public class TellalinVideo360Layout extends TellalinVideoLayout {

    private final TextView icon360;

    public TellalinVideo360Layout(Context context) {
        super(context);
        icon360 = new TextView(context);
        icon360.setText("360°");
        icon360.setTextColor(Color.WHITE);
        // ARGB: alpha 0xAA (170 of 255, about 67 % opaque) over black.
        icon360.setBackgroundColor(0xAA000000);
        icon360.setPadding(12, 8, 12, 8);
        // Added after every superclass view, so it covers the start of the top bar, where the
        // remaining-time text is.
        addView(icon360, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    @Override
    protected SurfaceView createVideoView(Context context) {
        // Called from the superclass constructor before icon360 is assigned, so this must not
        // touch any field of this class.
        return new GLSurfaceView(context);
    }

    public TextView getImgIcon360() {
        return icon360;
    }
}
