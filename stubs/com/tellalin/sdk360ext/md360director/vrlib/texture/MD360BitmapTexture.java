// Stand-in for the 360° renderer's bitmap texture: the callback a hotspot's image is handed to.
package com.tellalin.sdk360ext.md360director.vrlib.texture;

import android.graphics.Bitmap;

public class MD360BitmapTexture {

    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
