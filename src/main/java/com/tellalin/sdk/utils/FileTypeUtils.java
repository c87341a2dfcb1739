package com.tellalin.sdk.utils;

import android.net.Uri;

import java.util.Locale;

/**
 * File types by the extension of a URL's path: cards show images, and attachments may also be PDF.
 */
public class FileTypeUtils {

    private static String extension(String url) {
        String path = Uri.parse(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Only the path is read, so "?v=.png" in the query does not count. No dot gives "", which
        // matches no type. Locale.ENGLISH keeps lowercasing the same under every device locale.
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static boolean isImageUrl(String url) {
        String extension = extension(url);
        return extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")
                || extension.equals("gif") || extension.equals("webp");
    }

    public static boolean isSupported(String url) {
        return isImageUrl(url) || extension(url).equals("pdf");
    }
}
