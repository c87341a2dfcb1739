// Stand-in for the 360° renderer's camera director: where the view looks, in degrees.
package com.tellalin.sdk360ext.md360director.vrlib;

public class MD360Director {

    float yaw;
    float pitch;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public MD360Director build() {
            return new MD360Director();
        }
    }
}
