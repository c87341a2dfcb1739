/*
 * Runs one GET for the card's URL through ApiRequest on a background task, using the HTTP timeout
 * from Store, and hands the response to onSuccess. Any exception goes to onFailure with a prefixed
 * message. Both callbacks are called from inside that background task.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;

/**
 * Fetches an HTML card's page in the background; the callback hears its content or the error.
 */
public class HtmlCardDownloader {

    public interface Callback {
        void onSuccess(Object content);

        void onFailure(Object error);
    }

    private final Context context;
    private final String url;
    private final Callback callback;

    public HtmlCardDownloader(Context context, String url, Callback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    public void execute() {
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The empty third argument and the two null arguments to execute send no extra
                    // data with the GET.
                    callback.onSuccess(new ApiRequest(RequestMethodType.GET, url, "")
                            .execute(null, null, Store.getInstance(context).getHttpTimeout()));
                } catch (Exception e) {
                    // Catching Exception means every failure reaches the callback instead of
                    // ending the task silently.
                    callback.onFailure("html card download failed: " + e.getMessage());
                }
            }
        });
    }
}
