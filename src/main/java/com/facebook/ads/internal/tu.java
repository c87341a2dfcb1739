package com.facebook.ads.internal;

/**
 * Clock for the timestamps handed to config callbacks.
 */
public class tu {

    /**
     * Wall-clock milliseconds since the epoch; it jumps if the device clock is changed.
     */
    public static long a() {
        return System.currentTimeMillis();
    }
}
