package com.tellalin.sdk.utils;

import com.tellalin.sdk.AdManager;

import java.io.File;

/**
 * Where the SDK keeps its files: one folder per app id under the app's files folder.
 */
public class FileDeleter {

    public static String getVideoFolder(String applicationId) {
        return getAppFolder(applicationId) + File.separator + "videos";
    }

    private static String getAppFolder(String applicationId) {
        File base = AdManager.getInstance().getApplicationContext().getFilesDir();
        return base.getAbsolutePath() + File.separator + "tellalin" + File.separator
                + String.valueOf(applicationId).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }
}
