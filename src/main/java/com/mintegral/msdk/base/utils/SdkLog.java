/*
 * Forwards debug and error messages to Android's Log under the caller's tag, with no filtering.
 */
package com.mintegral.msdk.base.utils;

import android.util.Log;

/**
 * The SDK's log.
 */
public class SdkLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
