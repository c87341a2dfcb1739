package com.facebook.ads.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request for a URL and method; a() performs it on the calling thread.
 */
public class tb {

    private final String url;
    private final String method;

    public tb(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /**
     * The body of an error status is read from the error stream, so it is still handed on.
     */
    public tc a() throws IOException {
        // The start time is taken before the connection opens, so the duration includes connecting
        // as well as reading.
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
        try {
            connection.setRequestMethod(this.method);
            // Each wait is capped at 10 seconds. A timeout surfaces as an IOException from a().
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            // getErrorStream() can return null when the server sent no body, and the body then
            // stays null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = null;
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                // All bytes are gathered first and decoded once, so a multi-byte UTF-8 character
                // split across two reads stays intact.
                body = out.toString("UTF-8");
            }
            return new tc(status, body, System.currentTimeMillis() - start);
        } finally {
            // This runs on every exit, including exceptions, so the connection is always released.
            connection.disconnect();
        }
    }
}
