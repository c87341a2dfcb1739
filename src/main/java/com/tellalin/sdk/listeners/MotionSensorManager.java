/*
 * Turns raw accelerometer and magnetometer readings into shake, swipe and tilt callbacks on a
 * MotionCallback. start registers one shared anonymous listener for the first sensor of each type.
 * Every sensor event then runs through onSensorChanged, which stores the latest readings, only
 * processes samples more than 100 ms apart, and checks shake, swipe and orientation in that order.
 * The registered flag gates the listener, so stop silences it at once, before it unregisters.
 * Thresholds and minimum gaps between callbacks live in instance fields that the setters overwrite
 * from strings, while the SensorManager reference is static and is replaced by start and by the
 * availability checks.
 */
package com.tellalin.sdk.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tellalin.sdk.gesture.SwipeInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.util.StringHelper;

import java.util.List;

public class MotionSensorManager {

    /**
     * Created lazily by getInstance, but the constructor is public too, so other instances can
     * exist and they all share the static sensorManager.
     */
    private static MotionSensorManager instance = null;
    private static SensorManager sensorManager = null;
    /**
     * Last computed azimuth, pitch and roll in radians, or -1 on every axis until the first
     * successful computation. Each computation swaps in a new array instead of writing into the
     * old one, so a caller holding the old reference keeps the old values.
     */
    public float[] orientation = {-1f, -1f, -1f};
    /**
     * Minimum difference, in the accelerometer's m/s² units, between the absolute x and y readings
     * for a sample to count as a swipe.
     */
    private final int swipeThreshold = 2;
    /**
     * Minimum change in absolute azimuth, in radians, before onTilt fires again.
     */
    private final float angleThreshold = 0.3f;
    private Boolean hasAccelerometer;
    private Boolean hasMagnetometer;
    private MotionCallback gestureCallback;
    /**
     * Latest accelerometer axes, written by the listener on every event once an accelerometer
     * reading exists, including events that are then skipped by the 100 ms gap.
     */
    private float lastX = 0, lastY = 0, lastZ = 0;
    /**
     * Compared with the change in the x+y+z sum between processed samples; the three interval
     * fields below are minimum gaps in milliseconds between callbacks of each kind.
     */
    private int shakeForceThreshold = 25;
    private int shakeIntervalMs = 500;
    private int swipeIntervalMs = 200;
    private int orientationIntervalMs = 100;
    /**
     * Holds registerListener's result for the accelerometer only; the magnetometer registration
     * result is not kept.
     */
    private boolean registered = false;

    public MotionSensorManager() {
    }

    public static synchronized MotionSensorManager getInstance() {
        if (instance == null) {
            instance = new MotionSensorManager();
        }
        return instance;
    }

    /**
     * Does nothing when there is no SensorManager or no accelerometer; in that case the callback
     * is not stored and registered keeps its old value. The magnetometer is only registered
     * alongside an accelerometer, since orientation needs both.
     */
    public void start(Context context, MotionCallback motionCallback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        List<Sensor> accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (accelerometers.size() > 0) {
            Sensor accelerometer = accelerometers.get(0);
            // SENSOR_DELAY_GAME delivers events much more often than the listener's 100 ms
            // processing gap, so most events are only stored, not evaluated.
            registered = sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            List<Sensor> magnetometerList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetometerList.size() > 0) {
                Logger.d("Magnetic sensors found");
                sensorManager.registerListener(listener, magnetometerList.get(0), SensorManager.SENSOR_DELAY_GAME);
            } else {
                Logger.d("Magnetic sensors not found");
            }
            gestureCallback = motionCallback;
        }
    }

    public boolean isRunning() {
        return registered;
    }

    public void stop() {
        // Cleared before unregistering so that any event still being delivered is dropped by
        // onSensorChanged. The listener's timing state is not reset, so a later start measures its
        // first gap from the old timestamps.
        registered = false;
        try {
            if (sensorManager != null) {
                Logger.d("Stop Accelerometer manager");
                sensorManager.unregisterListener(listener);
            }
        } catch (Exception ex) {
            Logger.printStackTrace("Stop Accelerometer manager failed", ex);
        }
    }

    /**
     * Single listener shared by both sensors; its fields carry state from event to event and are
     * never reset, not even across stop and start.
     */
    private final SensorEventListener listener = new SensorEventListener() {
        // Set when a reading of that type arrives and both cleared after each orientation
        // computation, so every orientation needs a fresh reading from each sensor.
        boolean gotAccelerometer = false;
        boolean gotMagnetometer = false;

        private float[] accelerometerValues = null;
        private float[] magnetometerValues = null;

        // Nanosecond timestamp of the event being handled, as reported by the sensor framework.
        private long timestamp = 0;
        private long sampleDelta = 0;
        private long lastSampleTime = 0;
        private long lastShakeTime = 0;
        private long lastSwipeTime = 0;
        private long lastOrientationTime = 0;

        // Azimuth that last fired onTilt. It starts at 0, so the first tilt fires once the
        // absolute azimuth reaches 0.3 rad.
        private float lastAngle = 0f;

        // Accelerometer axes of the last processed sample, the baseline for shake force.
        private float prevX = 0;
        private float prevY = 0;
        private float prevZ = 0;
        private float shakeForce = 0f;

        public void onAccuracyChanged(final Sensor sensor, int accuracy) {
            //Ignored
        }

        public void onSensorChanged(SensorEvent event) {
            if (!registered) {
                return;
            }
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    gotMagnetometer = true;
                    // Copied because the framework may reuse the event's values array for later
                    // events.
                    magnetometerValues = event.values.clone();
                    break;

                case Sensor.TYPE_ACCELEROMETER:
                    gotAccelerometer = true;
                    accelerometerValues = event.values.clone();
                    break;
                default:
                    break;
            }
            // Taken from whichever sensor fired, so magnetometer events also drive the
            // accelerometer checks below, using the stored accelerometer values.
            this.timestamp = event.timestamp;

            if (gotAccelerometer) {
                lastX = accelerometerValues[0];
                lastY = accelerometerValues[1];
                lastZ = accelerometerValues[2];

                // The first sample only seeds the baselines and all the timers, so no gesture can
                // fire from it.
                if (lastSampleTime == 0) {
                    lastSampleTime = timestamp;
                    lastShakeTime = timestamp;
                    lastSwipeTime = timestamp;
                    lastOrientationTime = timestamp;
                    prevX = lastX;
                    prevY = lastY;
                    prevZ = lastZ;
                    return;
                }

                // Sensor timestamps are in nanoseconds; the gap is measured in milliseconds.
                sampleDelta = (timestamp - lastSampleTime) / 1000000L;

                //Delay between sensor readings
                if (sampleDelta <= 100L) {
                    // Skips samples within 100 ms of the last processed one, without advancing
                    // lastSampleTime, so the gap always counts from the last processed sample.
                    // Example: last at 1,000,000,000 ns and now at 1,080,000,000 ns gives 80 ms
                    // and is skipped, while 1,150,000,000 ns gives 150 ms and is processed.
                    return;
                }

                //Handling shake gesture
                shakeForce = Math.abs(lastX + lastY + lastZ - prevX - prevY - prevZ);

                // Shake force is the absolute change in x+y+z since the last processed sample.
                // Example: prev (0, 0, 9.8) sums to 9.8 and now (20, 10, 9.8) sums to 39.8, so the
                // force is 30, which exceeds 25. Opposite changes on different axes cancel out.
                if (Float.compare(shakeForce, shakeForceThreshold) > 0) {
                    Logger.d("shake force " + shakeForce);
                    if ((timestamp - lastShakeTime) / 1000000L >= shakeIntervalMs) {
                        Logger.d("shake interval " + (((timestamp - lastShakeTime) / 1000000L)));
                        gestureCallback.onShake();
                    }
                    // Updated on every over-threshold sample, even when onShake was held back, so
                    // onShake fires only when at least shakeIntervalMs separates this strong
                    // sample from the previous one (or from the first sample).
                    lastShakeTime = timestamp;
                }

                // Baselines and lastSampleTime advance only for samples that pass the 100 ms gap.
                prevX = lastX;
                prevY = lastY;
                prevZ = lastZ;
                lastSampleTime = timestamp;


                /*
                * Detect Swipe gesture
                * */
                float accelerationDelta = Float.compare(Math.abs(Math.abs(lastX) - Math.abs(lastY)), swipeThreshold);
                // accelerationDelta holds Float.compare's sign, so this is true when the absolute
                // difference between |x| and |y| exceeds 2. Example: x = -5 and y = 1 give 4 > 2,
                // |x| dominates and x is negative, so the swipe is reported as RIGHT.
                if (accelerationDelta > 0) {
                    if ((timestamp - lastSwipeTime) / 1000000L >= (swipeIntervalMs)) {
                        // The dominant axis picks the direction: negative x is RIGHT, positive x
                        // LEFT, negative y TOP and positive y BOTTOM. Ties go to the y branch.
                        if (Math.abs(lastX) > Math.abs(lastY)) {
                            if (lastX < 0) {
                                gestureCallback.onSwipe(new SwipeInfo("RIGHT", lastX, lastY, lastZ));
                            } else if (lastX > 0) {
                                gestureCallback.onSwipe(new SwipeInfo("LEFT", lastX, lastY, lastZ));
                            }
                        } else {
                            if (lastY < 0) {
                                gestureCallback.onSwipe(new SwipeInfo("TOP", lastX, lastY, lastZ));
                            } else if (lastY > 0) {
                                gestureCallback.onSwipe(new SwipeInfo("BOTTOM", lastX, lastY, lastZ));
                            }
                        }
                    }
                    // As with shake, this moves on every over-threshold sample, even when the
                    // callback was held back by the interval.
                    lastSwipeTime = timestamp;
                }

                /*
                * Handling orientation change
                * */
                if (gotAccelerometer && gotMagnetometer) {

                    // Runs only once both sensors have reported since the last computation and at
                    // least orientationIntervalMs has passed.
                    if ((timestamp - lastOrientationTime) / 1000000L >= orientationIntervalMs) {
                        // The flags are cleared before computing, so the whole accelerometer
                        // block, shake and swipe included, is skipped until the next accelerometer
                        // event arrives.
                        gotAccelerometer = gotMagnetometer = false;
                    /*
                    * Compute the device orientation from accelerometer and magnetometer readings
                    * */
                        float r[] = new float[9];
                        // The second matrix is the inclination matrix and is discarded. A false
                        // result means no rotation could be derived, and orientation keeps its
                        // previous array.
                        boolean success = SensorManager.getRotationMatrix(r, new float[9], accelerometerValues, magnetometerValues);

                        if (success) {
                            orientation = new float[3];
                            SensorManager.getOrientation(r, orientation);
                            // Compares absolute azimuths, so +1.0 and -1.0 rad count as no change.
                            // Example: lastAngle 0.8 and azimuth 1.2 give 0.4 >= 0.3, which fires
                            // onTilt(1); the cast truncates radians toward zero.
                            float val = Math.abs(Math.abs(orientation[0]) - Math.abs(lastAngle));
                            if (val >= angleThreshold) {
                                lastAngle = orientation[0];
                                gestureCallback.onTilt((int) orientation[0]);
                            }
                        }
                        // Advanced even when getRotationMatrix fails, so the next attempt waits a
                        // full interval.
                        lastOrientationTime = timestamp;
                    }
                }
            }
        }
    };


    /**
     * Each value is parsed on its own; an empty or non-numeric string leaves that setting
     * unchanged and is only logged.
     */
    public synchronized void setShakeConfig(String shakeForceStr, String shakeIntervalStr) {
        try {
            if (StringHelper.isNotEmpty(shakeForceStr)) {
                shakeForceThreshold = Integer.parseInt(shakeForceStr);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        try {
            if (StringHelper.isNotEmpty(shakeIntervalStr)) {
                shakeIntervalMs = Integer.parseInt(shakeIntervalStr);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * Same parsing rule as setShakeConfig: a bad value is logged and the previous interval kept.
     */
    public synchronized void setSwipeInterval(String swipeIntervalStr) {
        try {
            if (StringHelper.isNotEmpty(swipeIntervalStr)) {
                swipeIntervalMs = Integer.parseInt(swipeIntervalStr);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * Same parsing rule as setShakeConfig, applied to the minimum gap between orientation
     * computations.
     */
    public void setOrientationInterval(String orientationIntervalStr) {
        try {
            if (StringHelper.isNotEmpty(orientationIntervalStr)) {
                orientationIntervalMs = Integer.parseInt(orientationIntervalStr);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    /**
     * Caches the answer in hasAccelerometer, where null means unknown. A null context caches false
     * for good, while a missing SensorManager returns false without caching, so a later call can
     * retry. It also fills the magnetometer cache and replaces the static sensorManager that stop
     * uses.
     */
    public boolean isAccelerometerAvailable(Context context) {
        if (hasAccelerometer == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager == null) {
                    return false;
                }
                List<Sensor> accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                hasAccelerometer = accelerometers.size() > 0;
            } else {
                hasAccelerometer = false;
            }
        }
        isMagnetometerAvailable(context);
        return hasAccelerometer;
    }

    /**
     * Uses the same caching rules as isAccelerometerAvailable and also replaces the static
     * sensorManager.
     */
    public boolean isMagnetometerAvailable(Context context) {
        if (hasMagnetometer == null) {
            if (context != null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager == null) {
                    return false;
                }
                List<Sensor> magnetometers = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                hasMagnetometer = magnetometers.size() > 0;
            } else {
                hasMagnetometer = false;
            }
        }
        return hasMagnetometer;
    }
}
