// Stand-in for the 360° renderer's pick ray: the direction a tap looked in, in degrees.
package com.tellalin.sdk360ext.md360director.vrlib.model;

public class MDRay {

    private final double longitude;
    private final double latitude;

    public MDRay(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
