/*
 * Builds an image card on a black FrameLayout with three children: the card image filling the
 * whole area, a close button in the top end corner, and a centred spinner. Each child carries a
 * string tag so it can be found with findViewWithTag, and each is also returned by its getter.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tellalin.sdk.userinterface.view.assets.ImageAssets;

/**
 * An image card: the card image, a close button in the corner and a progress bar while loading.
 */
public class TellalinImageLayout extends FrameLayout {

    private final ImageView imageView;
    private final ImageView closeButton;
    private final ProgressBar progressBar;

    public TellalinImageLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        imageView = new ImageView(context);
        imageView.setTag("tellalin_tag_img_view_ad");
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // FIT_CENTER keeps the image's aspect ratio, so any space the image leaves is filled by
        // the black background.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeButton = new ImageView(context);
        closeButton.setTag("tellalin_tag_img_btn_close");
        closeButton.setImageBitmap(ImageAssets.getCloseButtonImage());
        // Children draw in the order they are added, so the close button sits above the image; END
        // follows the layout direction.
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        progressBar = new ProgressBar(context);
        progressBar.setTag("tellalin_tag_progress_bar");
        // The spinner is added last so it draws over everything. Nothing here hides it, so it
        // stays visible until a caller changes its visibility.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ImageView getTellalinImgViewAd() {
        return imageView;
    }

    public ImageView getTellalinImgBtnClose() {
        return closeButton;
    }

    public ProgressBar getTellalinProgressBar() {
        return progressBar;
    }
}
