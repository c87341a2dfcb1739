package com.tellalin.sdk.utils;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.Store;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * URL and request helpers; the SDK's network work runs on one shared background pool.
 */
public class UrlUtils {

    private static final ExecutorService background = Executors.newFixedThreadPool(4);

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /**
     * The network's own caching timeout from the mediation response, or else the HTTP timeout.
     */
    public static long getCachingTimeout(Context context, AdNetworkInfo info) {
        if (info != null && info.getCachingTimeOut() > 0) {
            return info.getCachingTimeOut();
        }
        return Store.getInstance(context).getHttpTimeout();
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
