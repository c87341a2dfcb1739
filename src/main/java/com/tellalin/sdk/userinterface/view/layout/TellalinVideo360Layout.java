package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;

/**
 * The player for 360° videos: the same controls, with the video surface drawn by the 360°
 * renderer rather than by the media player directly.
 */
public class TellalinVideo360Layout extends TellalinVideoLayout {

    public TellalinVideo360Layout(Context context) {
        super(context);
    }
}
