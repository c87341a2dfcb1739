// Stand-in for the ad servers the code talks to: one HTTP server on 127.0.0.1, on a free port,
// that serves the data files beside it by path (the query is ignored), with {server} in a text
// file (one without NUL bytes) replaced by its own base URL. A path under /slow/ is served as the
// rest of the path, 3 seconds late. Any path under /track/ gets an empty 200. Every request is
// recorded, so a run can show what reached it.
package com.tellalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class AdServer {

    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public AdServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Each request as "METHOD /path?query", in the order they arrived.
     */
    public List<String> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        hits.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        if (path.startsWith("/slow/")) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            path = path.substring("/slow".length());
        }
        byte[] body = path.contains("..") ? null : read("data" + path);
        if (body != null && new String(body, "ISO-8859-1").indexOf('\0') < 0) {
            body = new String(body, "UTF-8").replace("{server}", getBaseUrl()).getBytes("UTF-8");
        }
        int status = 200;
        if (body == null) {
            status = path.startsWith("/track/") ? 200 : 404;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(String resource) throws IOException {
        InputStream in = AdServer.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static String contentType(String path) {
        if (path.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (path.endsWith(".html")) {
            return "text/html";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/json";
    }
}
