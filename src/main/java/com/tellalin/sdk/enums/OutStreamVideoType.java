package com.tellalin.sdk.enums;

/**
 * How a video ad sits in the app: full screen (NONE), or inside the app's own feed.
 */
public enum OutStreamVideoType {
    /**
     * S2SAdNetwork hands every type but NONE to the out-stream player first.
     */
    NONE, IN_FEED
}
