/*
 * Decodes the named PNG from the class's own resources on every call. Each getter returns a new
 * Bitmap, and nothing is cached.
 */
package com.tellalin.sdk.userinterface.view.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The player's button images, shipped beside this class: close, play, pause and replay.
 */
public class ImageAssets {

    private static Bitmap load(String name) {
        // A relative name resolves against this class's package.
        InputStream in = ImageAssets.class.getResourceAsStream(name);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed whether decoding succeeds or throws. A close failure is ignored
            // because the bitmap, or the error, is already settled.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static Bitmap getCloseButtonImage() {
        return load("close.png");
    }

    public static Bitmap getPlayIcon() {
        return load("play.png");
    }

    public static Bitmap getPauseIcon() {
        return load("pause.png");
    }

    public static Bitmap getReplayIcon() {
        return load("replay.png");
    }
}
