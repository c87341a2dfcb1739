package com.mintegral.msdk.base.common.cache;

import android.content.Context;

import java.io.File;

/**
 * The SDK's cache folder under the app's cache directory; created with a context, so its presence
 * tells that tracking can run.
 */
public class CacheManager {

    private final File cacheDir;

    public CacheManager(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "mintegral");
        // Returns false when the folder already exists; that result is not needed here.
        this.cacheDir.mkdirs();
    }
}
