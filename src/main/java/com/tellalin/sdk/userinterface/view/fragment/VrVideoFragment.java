/*
 * Plays 360-degree video through an MDVRLibrary that renders into the player's GLSurfaceView and
 * hands the MediaPlayer its Surface once that surface is ready. initPlayer builds the library,
 * creates and sets up a MediaPlayer if none exists yet, and passes video size changes on to the
 * library as texture sizes. Touch, configuration and lifecycle calls are forwarded to the library.
 * Each hotspot model becomes a textured plugin that opens its URL through the event handler.
 * mediaPlayer, playerView and eventHandler are inherited.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.tellalin.sdk.models.HotspotModel;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideo360Layout;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.sdk360ext.md360director.vrlib.MD360Director;
import com.tellalin.sdk360ext.md360director.vrlib.MD360DirectorFactory;
import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDPosition;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.io.IOException;

/**
 * Vr Video Player view where user can glance out UP/left/right
 * It also supports hotspot on Vr video
 */


public class VrVideoFragment extends BaseVideoFragment {
    /**
     * Null until initPlayer runs. Several methods below check for null, but onVideoTouch and
     * addHotspot expect it to be set.
     */
    private MDVRLibrary vrLibrary;

    private MDVRLibrary createVrLibrary() {

        return MDVRLibrary.with(getActivity())
                .displayMode(101)
                .interactiveMode(3)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    @RequiresApi(api = 14)
                    public void onSurfaceReady(Surface surface) {

                        // The video only draws once the MediaPlayer is pointed at the library's
                        // surface, so mediaPlayer must be set by the time this fires.
                        mediaPlayer.setSurface(surface);

                    }
                })
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        // Mode 1 gets a named tip, and any other mode is shown by its number; for
                        // example, 5 gives "onNotSupport:5".
                        String tip = mode == 1
                                ? "onNotSupport:MOTION" : "onNotSupport:" + String.valueOf(mode);
                        ToastUtils.showToast(getActivity(), tip);
                    }
                })
                .directorFactory(new MD360DirectorFactory() {
                    @Override
                    public MD360Director createDirector(int index) {
                        // Every index gets a director with the builder's default settings.
                        return MD360Director.builder().build();
                    }
                })
                .build((GLSurfaceView) playerView.getTellalinVideoView());
    }


    @Override
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        super.setMediaPlayer(mediaPlayer);
        if (vrLibrary != null) {
            // Tells the library the player was swapped; skipped while initPlayer has not yet built
            // it.
            vrLibrary.notifyPlayerChanged();
        }
    }

    @Override
    public void setVideoUri(Uri uri) throws IOException {
        // The event handler is told first, before the base class handles the URI.
        eventHandler.prepareForVideo();
        super.setVideoUri(uri);
    }

    @Override
    protected void onVideoTouch(MotionEvent event) {
        // Touches go straight to the library, which handles them according to its interactive
        // mode.
        vrLibrary.forceTouchEvent(event);
    }

    @Override
    public void addHotspot(HotspotModel hotspotModel) {
        final double x = hotspotModel.getPixelX();
        final double y = hotspotModel.getPixelY();
        final double lon = hotspotModel.getLongitude();
        final double lat = hotspotModel.getLatitude();
        final String urlToOpen = hotspotModel.getClickUrl();
        final Bitmap icon = hotspotModel.getIcon();


        MDPosition position = MDPosition.newInstance();
        // The model's pixel coordinates are set first, then calculateLookAt is given its longitude
        // and latitude.
        position.setPixelX(x).setPixelY(y).calculateLookAt(lon, lat);
        // Each hotspot is a 4 by 4 plane, in the library's units, textured with the model's icon.
        MDHotspotBuilder hotspotBuilder = MDHotspotBuilder.create()
                .size(4, 4)
                .provider(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
                        callback.texture(icon);
                    }
                })
                .position(position)
                .listenClick(new MDVRLibrary.ITouchPickListener() {
                    @Override
                    public void onHotspotHit(IMDHotspot hotspot, MDRay ray) {
                        // Whitespace around the click URL is trimmed before it is opened.
                        eventHandler.openUrl(urlToOpen.trim());
                    }
                });

        MDHotspotPlugin hotspotPlugin = new MDHotspotPlugin(hotspotBuilder);
        // Each call adds a separate plugin, so adding the same model twice gives two hotspots.
        vrLibrary.addPlugin(hotspotPlugin);

    }

    @Override
    public void initPlayer() {
        // A new library is built on every call, even when a MediaPlayer already exists.
        this.vrLibrary = createVrLibrary();


        // An existing player is reused. Only a newly created one is set up and reported to the
        // event handler.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            setupMediaPlayer();
            eventHandler.onPlayerCreated();
        }

        if (vrLibrary != null) {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Each new video size is passed on as the texture size.
                    vrLibrary.onTextureResize(width, height);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // set vr library orientation
        if (vrLibrary != null) {
            vrLibrary.onOrientationChanged(getActivity());
        }
    }


    @Override
    public void onDestroy() {

        // The library is torn down before the base class's own teardown.
        if (vrLibrary != null) {
            vrLibrary.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Without an activity the method returns at once, since the library pause needs the
        // activity.
        if (getActivity() == null) {
            return;
        }
        // vr library
        if (vrLibrary != null) {
            vrLibrary.onPause(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (getActivity() == null) {
            return;
        }
        ((TellalinVideo360Layout) playerView).getImgIcon360().setVisibility(View.VISIBLE);
        if (vrLibrary != null) {
            vrLibrary.onResume(getActivity());
        }
        super.onResume();
    }

}
