/*
 * Builds the SDK's storage paths: every folder sits at filesDir/tellalin/<sanitized app id>/, with
 * videos, assets, cards or downloads below it, and the files dir always comes from AdManager's
 * application context. getFileName and isVideoCached name and probe files inside those folders,
 * and deleteFile removes one.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.net.Uri;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.io.File;

/**
 * Where the SDK keeps its files: one folder per app id under the app's files folder.
 */
public class FileDeleter {

    public static String getVideoFolder(String applicationId) {
        return getAppFolder(applicationId) + File.separator + "videos";
    }

    public static String getAssetFolder(String applicationId) {
        return getAppFolder(applicationId) + File.separator + "assets";
    }

    public static String getCardCachePath(String applicationId) {
        return getAppFolder(applicationId) + File.separator + "cards";
    }

    public static String getDownloadDirectory(String applicationId) {
        return getAppFolder(applicationId) + File.separator + "downloads";
    }

    /**
     * The URL's file name with a prefix, so "http://x/a/offer.pdf?v=2" gives "TELLALIN_offer.pdf".
     */
    public static String getFileName(String url, String prefix) {
        String name = Uri.parse(url).getLastPathSegment();
        return prefix + "_" + (name == null ? Integer.toHexString(url.hashCode()) : name);
    }

    public static boolean isVideoCached(Context context, AdCampaign campaign, AdNetworkInfo networkInfo) {
        return new File(getVideoFolder(AdManager.getInstance().getApplicationId()),
                campaign.getVideoFileName(networkInfo.getName())).exists();
    }

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, so
     * "demo.app" gives the folder "demo_app"; a null id becomes the text "null".
     */
    private static String getAppFolder(String applicationId) {
        File base = AdManager.getInstance().getApplicationContext().getFilesDir();
        return base.getAbsolutePath() + File.separator + "tellalin" + File.separator
                + String.valueOf(applicationId).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public static boolean deleteFile(File file) {
        // Returns false for null, a missing file or a failed delete, checked in that order with
        // short-circuiting.
        return file != null && file.exists() && file.delete();
    }
}
