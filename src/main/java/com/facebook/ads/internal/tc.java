package com.facebook.ads.internal;

/**
 * A response: status code, body (null when the server sent none) and the request's duration in
 * milliseconds.
 */
public class tc {

    private final int a;
    private final String b;
    private final long c;

    public tc(int status, String body, long requestMillis) {
        this.a = status;
        this.b = body;
        this.c = requestMillis;
    }

    public int a() {
        return this.a;
    }

    public String b() {
        return this.b;
    }

    public long c() {
        return this.c;
    }
}
