package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;

import java.util.List;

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

    /**
     * Fires each of the URLs; a missing list fires none.
     */
    public static void sendAll(Context context, List<String> urls, String id) {
        // An empty list also fires none; each URL runs as its own background task.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            new TrackerRequest(context, url, id).execute();
        }
    }

    public void execute() {
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is ignored; only success or failure is logged.
                    new ApiRequest(RequestMethodType.GET, url, "").execute(null, null, Store.getInstance(context).getHttpTimeout());
                    Logger.i("tracker sent for " + id + ": " + url);
                } catch (Exception e) {
                    // Never rethrows, so one failing tracker cannot stop the others.
                    Logger.printStackTrace("tracker failed for " + id + ": " + url, e);
                }
            }
        });
    }
}
