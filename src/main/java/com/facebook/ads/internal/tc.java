package com.facebook.ads.internal;

/**
 * A response: status code, body (null when the server sent none) and the request's duration in
 * milliseconds.
 */
public class tc {

    private final int status;
    private final String body;
    private final long requestMillis;

    /**
     * status is the raw HTTP code; 400 and above means the body came from the error stream.
     */
    public tc(int status, String body, long requestMillis) {
        this.status = status;
        this.body = body;
        this.requestMillis = requestMillis;
    }

    public int a() {
        return this.status;
    }

    public String b() {
        return this.body;
    }

    public long c() {
        return this.requestMillis;
    }
}
