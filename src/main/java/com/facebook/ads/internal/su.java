package com.facebook.ads.internal;

/**
 * Viewability states; a() is the code reported for the state.
 */
public enum su {
    UNKNOWN(0),
    IS_VIEWABLE(1),
    IS_NOT_VIEWABLE(2);

    private final int code;

    su(int code) {
        this.code = code;
    }

    public int a() {
        return this.code;
    }
}
