// Stand-in for the 360° video renderer. It draws nothing: it hands the player a surface (once the
// caller's set-up is done, as a renderer does when its GL surface exists), follows
// drags as the look direction (90° across the view), and turns a tap into a ray that it tests
// against the hotspots. Motion interaction (mode 3) needs a gyroscope; without one it reports
// mode 1 (motion) as not supported.
package com.tellalin.sdk360ext.md360director.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.util.ArrayList;
import java.util.List;

public class MDVRLibrary {

    private static final float FIELD_OF_VIEW = 90f;

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface ITouchPickListener {
        void onHotspotHit(IMDHotspot hotspot, MDRay ray);
    }

    private final GLSurfaceView view;
    private final MD360Director director;
    private final List<MDHotspotPlugin> hotspots = new ArrayList<MDHotspotPlugin>();
    private final Surface surface;
    private float downX;
    private float downY;
    private boolean paused;

    private MDVRLibrary(Builder builder, GLSurfaceView view) {
        this.view = view;
        this.director = builder.directorFactory != null ? builder.directorFactory.createDirector(0) : new MD360Director();
        SensorManager sensors = (SensorManager) builder.activity.getSystemService(Context.SENSOR_SERVICE);
        if (builder.interactiveMode == 3 && (sensors == null || sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null)
                && builder.notSupportCallback != null) {
            builder.notSupportCallback.onNotSupport(1);
        }
        surface = new Surface(new SurfaceTexture(0));
        final IOnSurfaceReadyCallback surfaceReady = builder.surfaceReadyCallback;
        if (surfaceReady != null) {
            // As a renderer does once its GL surface exists: after the caller's set-up.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    surfaceReady.onSurfaceReady(surface);
                }
            });
        }
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public void addPlugin(MDHotspotPlugin plugin) {
        plugin.loadTexture();
        hotspots.add(plugin);
    }

    public List<MDHotspotPlugin> getHotspots() {
        return hotspots;
    }

    public void forceTouchEvent(MotionEvent event) {
        if (paused || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        float degreesPerPixel = FIELD_OF_VIEW / view.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                director.yaw -= (event.getX() - downX) * degreesPerPixel;
                director.pitch = Math.max(-90f, Math.min(90f, director.pitch + (event.getY() - downY) * degreesPerPixel));
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                MDRay ray = new MDRay(director.yaw + (event.getX() - view.getWidth() / 2f) * degreesPerPixel,
                        director.pitch - (event.getY() - view.getHeight() / 2f) * degreesPerPixel);
                for (MDHotspotPlugin hotspot : hotspots) {
                    if (hotspot.hit(ray) && hotspot.builder.clickListener != null) {
                        hotspot.builder.clickListener.onHotspotHit(hotspot, ray);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * These three are empty in this stub; the renderer uses them to follow player changes, the
     * texture size and screen rotation.
     */
    public void notifyPlayerChanged() {
    }

    public void onTextureResize(int width, int height) {
    }

    public void onOrientationChanged(Activity activity) {
    }

    public void onPause(Activity activity) {
        paused = true;
    }

    public void onResume(Activity activity) {
        paused = false;
    }

    public void onDestroy() {
        surface.release();
        hotspots.clear();
    }

    public static class Builder {
        private final Activity activity;
        private int interactiveMode;
        private IOnSurfaceReadyCallback surfaceReadyCallback;
        private INotSupportCallback notSupportCallback;
        private MD360DirectorFactory directorFactory;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Ignored in this stub, while the renderer uses the display mode to choose between a
         * single view and a split view for headsets.
         */
        public Builder displayMode(int displayMode) {
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            this.interactiveMode = interactiveMode;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            this.surfaceReadyCallback = callback;
            return this;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            this.notSupportCallback = callback;
            return this;
        }

        public Builder directorFactory(MD360DirectorFactory factory) {
            this.directorFactory = factory;
            return this;
        }

        public MDVRLibrary build(GLSurfaceView view) {
            return new MDVRLibrary(this, view);
        }
    }
}
