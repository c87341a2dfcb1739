/*
 * Receives the shake, tilt and swipe gestures that MotionSensorManager detects from sensor
 * readings.
 */
package com.tellalin.sdk.listeners;

import com.tellalin.sdk.gesture.SwipeInfo;

public interface MotionCallback {
    public void onShake();
    public void onTilt(int angle);
    public void onSwipe(SwipeInfo swipe);
}
