/*
 * Chains AssetDownloader and BitmapFactory. The image is saved in the cache's tellalin_images
 * folder, decoded from that file, and the result is posted to the main thread through deliver. A
 * download error and an undecodable file both end in onError, and progress is ignored.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tellalin.sdk.utils.ValidationUtils;

import java.io.File;

/**
 * Downloads an image into the cache folder and decodes it; the callback hears the Bitmap, or why
 * there is none, on the main thread.
 */
public class ImageDownloader {

    public interface Callback {
        void onSuccess(Object bitmap);

        void onError(String errorMessage);
    }

    private final Context context;
    private final String url;
    private final Callback callback;

    public ImageDownloader(Context context, String url, Callback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    public void execute() {
        String folder = new File(context.getCacheDir(), "tellalin_images").getAbsolutePath();
        // The file name is the hex of url.hashCode(), so repeat loads of one URL use one cache
        // file.
        new AssetDownloader(context, url, Integer.toHexString(url.hashCode()), folder, new AssetDownloader.DownloadCallback() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFailure(Object error) {
                deliver(null, "image download failed: " + error);
            }

            @Override
            public void onSuccess(Object path) {
                // decodeFile returns null when the file is not a decodable image, and deliver
                // turns that into the error below.
                Bitmap bitmap = BitmapFactory.decodeFile((String) path);
                deliver(bitmap, bitmap == null ? "not an image: " + url : null);
            }
        }).execute();
    }

    /**
     * Exactly one callback runs: a non-null bitmap goes to onSuccess, otherwise the error text
     * goes to onError.
     */
    private void deliver(final Bitmap bitmap, final String error) {
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    callback.onError(error);
                }
            }
        }, null);
    }
}
