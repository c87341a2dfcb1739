package com.tellalin.sdk.utils;

import android.content.Context;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.RequestQueue;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.ExtraAction;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.util.StringHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * URL and request helpers; the SDK's network work runs on one shared background pool.
 */
public class UrlUtils {

    /**
     * At most four tasks run at once; later tasks wait in the pool's queue in the order they were
     * submitted.
     */
    private static final ExecutorService background = Executors.newFixedThreadPool(4);

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /**
     * The network's own caching timeout from the mediation response, or else the HTTP timeout.
     */
    public static long getCachingTimeout(Context context, AdNetworkInfo info) {
        // Zero or a negative value counts as unset and falls through to the HTTP timeout.
        if (info != null && info.getCachingTimeOut() > 0) {
            return info.getCachingTimeOut();
        }
        return Store.getInstance(context).getHttpTimeout();
    }

    /**
     * An http or https URL with a host.
     */
    public static boolean isValidUrl(String url) {
        // Null and "" are rejected here. Whitespace alone passes this check but parses with no
        // scheme after the trim, so it still gives false.
        if (!StringHelper.isNotEmpty(url)) {
            return false;
        }
        android.net.Uri uri = android.net.Uri.parse(url.trim());
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && StringHelper.isNotEmpty(uri.getHost());
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 50 dp at density 2.75 is 137.5, which gives 138.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A played video stays for the cache TTL (in days, from the mediation config) after its
     * download, so a network can serve it again without downloading it.
     */
    public static boolean shouldKeepVideoFile(AdCampaign campaign, AdNetworkInfo networkInfo) {
        File video = new File(FileDeleter.getVideoFolder(AdManager.getInstance().getApplicationId()),
                campaign.getVideoFileName(networkInfo.getName()));
        // Days to milliseconds at 86,400,000 per day, so 3 days gives 259,200,000. The L suffix
        // keeps the product a long, so large values do not overflow an int.
        long ttl = Store.getInstance(AdManager.getInstance().getApplicationContext()).getVideoCacheTtl() * 86400000L;
        // A missing file has lastModified 0, so its age is the whole epoch time and it is not
        // kept; a TTL of 0 keeps nothing.
        return System.currentTimeMillis() - video.lastModified() < ttl;
    }

    public static void trackExtraActionClick(Context context, ExtraAction action) {
        if (StringHelper.isNotEmpty(action.getClickTrackerUrl())) {
            new TrackerRequest(context, action.getClickTrackerUrl(), "extra action").execute();
        }
    }

    /**
     * Reports a campaign that failed to play to the failure API the mediation response registered.
     * Runs on the calling thread.
     */
    public static void reportPlayError(Context context, AdCampaign campaign, String offerId, AdNetworkInfo networkInfo) {
        // When no "failed_tracker" request was registered, nothing is sent.
        ApiRequest request = RequestQueue.getInstance().getRequest("failed_tracker");
        if (request == null) {
            return;
        }
        try {
            // Both values are URL-encoded; a null id is sent as an empty value.
            request.execute("offer_id=" + encode(offerId) + "&network_id=" + encode(networkInfo.getNetworkId()),
                    null, Store.getInstance(context).getHttpTimeout());
        } catch (Exception e) {
            // Failures are only logged and never reach the caller.
            Logger.printStackTrace("Could not report play error", e);
        }
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
