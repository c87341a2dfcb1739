/*
 * Wraps one TrackerRequest that fires the Nielsen URL, with "nielsen" as its log label.
 */
package com.tellalin.sdk.net;

import android.content.Context;

/**
 * Sends a campaign's Nielsen measurement ping.
 */
public class NielsenRequest {

    private final TrackerRequest request;

    public NielsenRequest(Context context, String nielsenUrl) {
        request = new TrackerRequest(context, nielsenUrl, "nielsen");
    }

    public void execute() {
        request.execute();
    }
}
