// Stand-in for the 360° renderer's hotspot plugin: a hotspot covers its size in degrees around its
// position, and takes its image from its provider when added.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

import android.graphics.Bitmap;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

public class MDHotspotPlugin implements IMDHotspot {

    public final MDHotspotBuilder builder;
    public Bitmap bitmap;

    public MDHotspotPlugin(MDHotspotBuilder builder) {
        this.builder = builder;
    }

    public void loadTexture() {
        if (builder.provider != null) {
            builder.provider.onProvideBitmap(new MD360BitmapTexture.Callback() {
                @Override
                public void texture(Bitmap texture) {
                    bitmap = texture;
                }
            });
        }
    }

    @Override
    public boolean hit(MDRay ray) {
        double longitude = builder.position.getLongitude();
        double latitude = builder.position.getLatitude();
        double deltaLongitude = Math.abs(((ray.getLongitude() - longitude) + 540) % 360 - 180);
        return deltaLongitude <= builder.width / 2 && Math.abs(ray.getLatitude() - latitude) <= builder.height / 2;
    }
}
