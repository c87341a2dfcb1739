// Stand-in for the 360° renderer's position: a point of the video frame and the direction, as
// longitude and latitude in degrees, it is seen in.
package com.tellalin.sdk360ext.md360director.vrlib.model;

public class MDPosition {

    private double pixelX;
    private double pixelY;
    private double longitude;
    private double latitude;

    public static MDPosition newInstance() {
        return new MDPosition();
    }

    public MDPosition setPixelX(double pixelX) {
        this.pixelX = pixelX;
        return this;
    }

    public MDPosition setPixelY(double pixelY) {
        this.pixelY = pixelY;
        return this;
    }

    public MDPosition calculateLookAt(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
