package com.tellalin.sdk.gesture;

/**
 * A swipe of the device: its direction (LEFT, RIGHT, TOP, BOTTOM) and the acceleration that made
 * it, per axis.
 */
public class SwipeInfo {

    /**
     * Kept exactly as given. Compare it as a plain string such as "LEFT".
     */
    private final String direction;
    private final float x;
    private final float y;
    private final float z;

    public SwipeInfo(String direction, float x, float y, float z) {
        this.direction = direction;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getDirection() {
        return direction;
    }
}
