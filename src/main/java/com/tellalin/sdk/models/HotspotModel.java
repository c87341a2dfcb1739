package com.tellalin.sdk.models;

import android.graphics.Bitmap;

/**
 * A loaded hotspot: its image and where it sits, in frame pixels and as latitude and longitude on
 * the 360° sphere of the video's equirectangular frame.
 */
public class HotspotModel {

    private String id;
    private String clickUrl;
    private Bitmap icon;
    private double pixelX;
    private double pixelY;
    private double videoWidth;
    private double videoHeight;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * "x,y" in frame pixels; anything else leaves the hotspot at the frame's corner.
     */
    public void setCoordinates(String coordinates) {
        // "".split(",") gives one part, so null and empty input both fall through like any other
        // malformed count.
        String[] parts = coordinates == null ? new String[0] : coordinates.split(",");
        // Any count other than two, as from "" or "1,2,3", keeps the position already set.
        if (parts.length == 2) {
            try {
                pixelX = Double.parseDouble(parts[0].trim());
                pixelY = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                // Both are reset, so a half-parsed pair like "12,abc" never leaves x set while y
                // stays old.
                pixelX = 0;
                pixelY = 0;
            }
        }
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setImage(Bitmap image) {
        this.icon = image;
    }

    public void setVideoWidth(double videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(double videoHeight) {
        this.videoHeight = videoHeight;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }

    public double getLongitude() {
        // Maps x across the full width onto -180..180; for example, 960 of 3840 px gives -90. A
        // zero width gives 0 instead of dividing by zero.
        return videoWidth > 0 ? pixelX / videoWidth * 360.0 - 180.0 : 0;
    }

    public double getLatitude() {
        // The top row is +90 and the bottom -90; for example, 480 of 1920 px gives 45.
        return videoHeight > 0 ? 90.0 - pixelY / videoHeight * 180.0 : 0;
    }
}
