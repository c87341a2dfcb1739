/*
 * Looks up the request registered as submit_feedback in RequestQueue, then sends the feedback JSON
 * with the stored ad id added on a background task. Without a registration the feedback is only
 * logged and dropped. Send errors are logged and not reported to the caller.
 */
package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.RequestQueue;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.SkipFeedback;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;

/**
 * Sends the user's skip feedback to the feedback API the mediation response registered.
 */
public class SkipFeedbackTask {

    private final Context context;
    private final SkipFeedback feedback;

    public SkipFeedbackTask(Context context, SkipFeedback feedback) {
        this.context = context;
        this.feedback = feedback;
    }

    public void execute() {
        // The lookup runs on the calling thread at execute time, before any background work
        // starts.
        final ApiRequest request = RequestQueue.getInstance().getRequest("submit_feedback");
        if (request == null) {
            Logger.i("no feedback API registered, feedback dropped");
            return;
        }
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Store store = Store.getInstance(context);
                    // The feedback travels as the request body with no query. ad_id is added to
                    // the object from toJson just before it is turned into text.
                    request.execute(null, feedback.toJson().put("ad_id", store.getAdId()).toString(), store.getHttpTimeout());
                } catch (Exception e) {
                    Logger.printStackTrace("Could not send skip feedback", e);
                }
            }
        });
    }
}
