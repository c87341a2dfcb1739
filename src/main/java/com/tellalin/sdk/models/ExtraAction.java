package com.tellalin.sdk.models;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * An extra button on the video: its image, the URL a click opens, and the tracker the click fires.
 */
public class ExtraAction implements Serializable {

    /**
     * All three are read once in the constructor and never change.
     */
    private final String imageUrl;
    private final String actionUrl;
    private final String clickTrackerUrl;

    public ExtraAction(JSONObject json) {
        // optString yields "" for a missing key, so none of these fields is ever null.
        imageUrl = json.optString("image_url");
        actionUrl = json.optString("action_url");
        clickTrackerUrl = json.optString("click_tracker");
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getClickTrackerUrl() {
        return clickTrackerUrl;
    }

    /**
     * Where the network's copy of the image is kept in the asset folder.
     */
    public String getLocalImagePath(Context context, String folder, String networkName) {
        // The same image URL always gives the same name, for example "net_" plus the hex hash, so
        // the copy is found again on later runs.
        return new File(folder, networkName + "_" + Integer.toHexString(imageUrl.hashCode())).getAbsolutePath();
    }
}
