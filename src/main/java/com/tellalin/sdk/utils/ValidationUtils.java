package com.tellalin.sdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Thread helpers for results that must reach the app or the views on the main thread.
 */
public class ValidationUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the activity's UI thread when one is given, else posts to the main looper.
     */
    public static void runOnMainThread(Runnable runnable, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            mainHandler.post(runnable);
        }
    }
}
