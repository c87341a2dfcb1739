/*
 * Declares the image-card callback, adding loading-state and loaded-bitmap notifications to
 * CardListener.
 */
package com.tellalin.sdk.userinterface.card;

import android.graphics.Bitmap;

public interface CardCallbacks {


    public interface ImageCallback extends CardListener<Object> {

        void onLoadingChanged(boolean loading);

        void onImageLoaded(Bitmap bitmap);
    }

}
