package com.tellalin.sdk.osvad;

/**
 * What the page script of a web page with an out-stream ad slot reports: that it is ready, where
 * the slot is (page units and the page scale) and whether it is visible.
 */
public interface OsvadAgentListener {

    /**
     * Each callback arrives on the bridge's background thread, not the main thread.
     */
    void onScriptInitialized();

    void onResized(int x, int y, int w, int h, float scale);

    void onVisibilityChanged(boolean visibility);
}
