/*
 * Sends a batch of session events through the ApiRequest registered as session_tracker. The lookup
 * happens when execute is called. The background task then turns each SessionEvent into JSON and
 * wraps the array with the app UUID as the body. A GET request also carries the URL-encoded array
 * as an events query parameter. Every failure is logged or passed to the optional callback.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.RequestQueue;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.session.SessionEvent;
import com.tellalin.sdk.utils.UrlUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends session events to the session tracker the mediation response registered. Without a
 * registered tracker nothing is sent and the failure callback, if any, hears why.
 */
public class TrackerTask {

    private final Context context;
    private final List<SessionEvent> events;
    /**
     * May be null; each failure path checks it first.
     */
    private final Callbacks.WithOnlyFailure<String> callback;

    public TrackerTask(Context context, List<SessionEvent> events, Callbacks.WithOnlyFailure<String> callback) {
        this.context = context;
        this.events = events;
        this.callback = callback;
    }

    public void execute() {
        final ApiRequest request = RequestQueue.getInstance().getRequest("session_tracker");
        // Fails at once on the calling thread when no tracker is registered, so no background task
        // is started.
        if (request == null) {
            if (callback != null) {
                callback.onFailure("no session tracker registered");
            }
            return;
        }
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray array = new JSONArray();
                    // events is read only inside the background task, so the list must not change
                    // after execute.
                    for (SessionEvent event : events) {
                        array.put(event.toJson());
                    }
                    Store store = Store.getInstance(context);
                    String body = new JSONObject().put("app_uuid", store.getAppUuid()).put("events", array).toString();
                    // For GET, the same array goes in the query as events=<encoded JSON>. Other
                    // methods pass a null query and send only the body.
                    String query = request.getMethod() == RequestMethodType.GET ? "events=" + UrlUtils.encode(array.toString()) : null;
                    request.execute(query, body, store.getHttpTimeout());
                } catch (Exception e) {
                    Logger.printStackTrace("Could not send session events", e);
                    // The callback hears the exception's message, which can be null.
                    if (callback != null) {
                        callback.onFailure(e.getMessage());
                    }
                }
            }
        });
    }
}
