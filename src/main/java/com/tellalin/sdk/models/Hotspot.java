package com.tellalin.sdk.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A clickable point in a 360° video: its image, the URL it opens, and its "x,y" pixel coordinates
 * in the video frame.
 */
public class Hotspot implements Serializable {

    private final String id;
    private final String coordinates;
    private final String imageUrl;
    private final String clickUrl;

    /**
     * Missing keys read as empty strings, never null; an empty "coordinates" holds no x,y pair.
     */
    public Hotspot(JSONObject json) {
        id = json.optString("id");
        coordinates = json.optString("coordinates");
        imageUrl = json.optString("image_url");
        clickUrl = json.optString("click_url");
    }

    public String getId() {
        return id;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
