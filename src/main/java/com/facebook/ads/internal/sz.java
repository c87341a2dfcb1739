package com.facebook.ads.internal;

/**
 * Receives the outcome of a config read: the time it was handled, the raw response body, the
 * merged config as JSON, and how long the request took in milliseconds.
 */
public interface sz {

    /**
     * All times are in milliseconds; config is JSON text.
     */
    void a(long time, String body, String config, long requestMillis);
}
