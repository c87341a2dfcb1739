// Stand-in for the 360° renderer's hotspot.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;

public interface IMDHotspot {

    /**
     * True when the ray falls inside the hotspot.
     */
    boolean hit(MDRay ray);
}
