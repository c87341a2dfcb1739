/*
 * Holds a viewability result made of a su state, a float ratio and a string map of extras. The
 * ratio defaults to 0 and the extras default to a new empty HashMap, so d() never returns null.
 */
package com.facebook.ads.internal;

import java.util.HashMap;
import java.util.Map;

public class st {

    private su state;
    private float ratio;
    private Map<String, String> extras;

    public st(su state) {
        this(state, 0.0F);
    }

    public st(su state, float ratio) {
        this(state, ratio, null);
    }

    public st(su state, float ratio, Map<String, String> extras) {
        this.state = state;
        this.ratio = ratio;
        if (extras != null) {
            this.extras = extras;
        } else {
            this.extras = new HashMap<>();
        }
    }

    public boolean a() {
        return this.state == su.IS_VIEWABLE;
    }

    /**
     * Returns whatever the state's a() gives, so a null state passed to a constructor throws here.
     */
    public int b() {
        return this.state.a();
    }

    public float c() {
        return this.ratio;
    }

    public Map<String, String> d() {
        return this.extras;
    }
}
