package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;

/**
 * Fires one tracker URL in the background; the id (campaign offer or session) only labels the log.
 */
public class TrackerRequest {

    private final Context context;
    private final String url;
    private final String id;

    public TrackerRequest(Context context, String url, String id) {
        this.context = context;
        this.url = url;
        this.id = id;
    }

    public void execute() {
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    new ApiRequest(RequestMethodType.GET, url, "").execute(null, null, Store.getInstance(context).getHttpTimeout());
                    Logger.i("tracker sent for " + id + ": " + url);
                } catch (Exception e) {
                    Logger.printStackTrace("tracker failed for " + id + ": " + url, e);
                }
            }
        });
    }
}
