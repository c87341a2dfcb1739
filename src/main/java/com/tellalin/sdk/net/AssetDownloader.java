package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file of a folder (the app's files folder when none is given), in the
 * background. The callback hears progress, then the file's path or the error, on the download
 * thread. The file is written under a temporary name and renamed when complete, so downloads of
 * the same file at once do not corrupt it, and a partly written file is removed.
 */
public class AssetDownloader {

    public interface DownloadCallback {
        void onProgress(double progress);

        void onFailure(Object error);

        void onSuccess(Object path);
    }

    private final Context context;
    private final String url;
    private final String fileName;
    private final String folder;
    private final DownloadCallback callback;

    public AssetDownloader(Context context, String url, String fileName, String folder, DownloadCallback callback) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.folder = folder;
        this.callback = callback;
    }

    public void execute() {
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A null or empty folder means the app's files folder.
                File dir = folder == null || folder.length() == 0 ? context.getFilesDir() : new File(folder);
                File target = new File(dir, fileName);
                File part = null;
                try {
                    // mkdirs returns false when the folder already exists, so it fails only when
                    // the path is not a directory.
                    if (!dir.mkdirs() && !dir.isDirectory()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // The temp file gets a unique name in the target folder, so concurrent
                    // downloads never share a part file. createTempFile needs a prefix of at least
                    // three characters, so fileName must be that long.
                    part = File.createTempFile(fileName, ".part", dir);
                    download(part);
                    // Only a complete file ever takes the target name.
                    if (!part.renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                    callback.onSuccess(target.getAbsolutePath());
                } catch (IOException e) {
                    if (part != null) {
                        // Covers both a failed transfer and a failed rename.
                        part.delete();
                    }
                    // The error passed on is the exception's message text.
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }

    private void download(File target) throws IOException {
        // One timeout applies to both connecting and reading.
        int timeout = Store.getInstance(context).getHttpTimeout();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            // Any 4xx or 5xx status counts as a failure before the body is read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length; then no progress is reported.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (length > 0) {
                    // Percent from 0 to 100; for example, 4096 of 16384 bytes gives 25.0.
                    callback.onProgress(100.0 * done / length);
                }
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
    }
}
