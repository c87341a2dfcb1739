package com.tellalin.sdk.models;

import com.tellalin.sdk.net.RequestMethodType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A server API as the mediation response names it: method, URL and the parameters appended to
 * the URL. execute sends it on the calling thread.
 */
public class ApiRequest {

    private final RequestMethodType method;
    private final String url;
    private final String params;

    public ApiRequest(RequestMethodType method, String url, String params) {
        this.method = method;
        this.url = url;
        // A null params is treated as none, so getUrl never appends "null".
        this.params = params == null ? "" : params;
    }

    public RequestMethodType getMethod() {
        return method;
    }

    public String getUrl() {
        // Params are appended with no separator and must carry their own "?" or "&".
        return url + params;
    }

    /**
     * Adds query to the URL and, for POST and PUT, sends body as JSON. Returns the response body;
     * a status of 400 or more throws.
     */
    public String execute(String query, String body, int timeoutMillis) throws IOException {
        String target = getUrl();
        if (query != null && query.length() > 0) {
            // Joined with "&" when the URL already has a query. For example, "/ads?x=1" plus "b=2"
            // gives "/ads?x=1&b=2".
            target += (target.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            // The same limit applies to connecting and to each read. 0 means no limit.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // The enum constant's name is sent as the HTTP verb.
            connection.setRequestMethod(method.name());
            // GET never sends a body. Any other method sends one only when body is not null.
            if (method != RequestMethodType.GET && body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // The error body is never read, and the exception text carries the full URL with its
            // query.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + target);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return response.toString("UTF-8");
        } finally {
            // Runs on success and on every throw.
            connection.disconnect();
        }
    }
}
