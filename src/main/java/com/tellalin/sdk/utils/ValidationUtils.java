package com.tellalin.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

/**
 * Thread helpers for results that must reach the app or the views on the main thread, and checks
 * of a campaign.
 */
public class ValidationUtils {

    /**
     * Bound to the main looper, so it can be posted to from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the activity's UI thread when one is given, else posts to the main looper.
     */
    public static void runOnMainThread(Runnable runnable, Activity activity) {
        if (activity != null) {
            // runOnUiThread runs at once when already on the UI thread, while the handler always
            // queues; the order relative to pending work differs.
            activity.runOnUiThread(runnable);
        } else {
            mainHandler.post(runnable);
        }
    }

    public static boolean hasTrackers(TellalinEvents event, AdCampaign campaign) {
        // A null tracker map, a missing event key and an empty list all give false.
        List<String> urls = campaign.getTrackers() == null ? null : campaign.getTrackers().get(event.getDescription());
        return urls != null && !urls.isEmpty();
    }
}
