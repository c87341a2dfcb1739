// Stand-in for the Moat SDK's video event: a type at a playhead position in milliseconds.
package com.moat.analytics.mobile.pokk;

public class MoatAdEvent {

    public static final double VOLUME_MUTED = 0.0;
    public static final double VOLUME_UNMUTED = 1.0;

    final MoatAdEventType type;
    final Integer adPlayhead;

    public MoatAdEvent(MoatAdEventType type, Integer adPlayhead) {
        this.type = type;
        this.adPlayhead = adPlayhead;
    }

    @Override
    public String toString() {
        return type + " at " + adPlayhead + " ms";
    }
}
