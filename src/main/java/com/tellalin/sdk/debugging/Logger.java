package com.tellalin.sdk.debugging;

import android.util.Log;

/**
 * The SDK's log. Nothing is written until shouldLog is switched on, which the app does through
 * debugging, and the same switch tells the web players and Moat whether to log.
 */
public class Logger {

    private static final String TAG = "TellalinSDK";

    /**
     * Off by default. The flag is static, so one switch covers the whole process.
     */
    private static boolean shouldLog = false;

    public static boolean getShouldLog() {
        return shouldLog;
    }

    public static void setShouldLog(boolean log) {
        shouldLog = log;
    }

    public static void d(String message) {
        if (shouldLog) {
            // String.valueOf logs a null message as "null".
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void i(String message) {
        if (shouldLog) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void e(String message) {
        if (shouldLog) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void printStackTrace(Throwable throwable) {
        // Logged with an empty message; the stack trace still comes out.
        printStackTrace("", throwable);
    }

    public static void printStackTrace(String message, Throwable throwable) {
        if (shouldLog) {
            Log.e(TAG, message, throwable);
        }
    }
}
