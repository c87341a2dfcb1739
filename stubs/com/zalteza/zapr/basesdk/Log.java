// Stand-in for the Zapr SDK's log: writes to Android's log at or above the chosen level.
package com.zalteza.zapr.basesdk;

public class Log {

    public enum LOG_LEVEL {
        verbose, debug, info, warn, error, none
    }

    private static LOG_LEVEL level = LOG_LEVEL.error;

    public static void setLogLevel(LOG_LEVEL logLevel) {
        level = logLevel;
    }

    public static LOG_LEVEL getLogLevel() {
        return level;
    }

    public static void v(String tag, String message) {
        if (level.ordinal() <= LOG_LEVEL.verbose.ordinal()) {
            android.util.Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (level.ordinal() <= LOG_LEVEL.warn.ordinal()) {
            android.util.Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (level.ordinal() <= LOG_LEVEL.error.ordinal()) {
            android.util.Log.e(tag, message);
        }
    }

    public static void printStackTrace(Throwable throwable) {
        if (level != LOG_LEVEL.none) {
            android.util.Log.e("Zapr", "exception", throwable);
        }
    }
}
