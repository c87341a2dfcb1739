/*
 * Starts the loopback ad server and chains calls on a new sw.a with the server's bot-detection
 * URL, 10, 60, true, an empty map, an empty set and an sz callback, then passes the resulting sw
 * and the application context to an sx. One reader.a() call follows, and reader.c() and the
 * server's hits are printed before the server stops. Last, an st built from IS_VIEWABLE and 0.8
 * prints its four accessors.
 */
package com.facebook.ads.internal;

import com.tellalin.stubs.AdServer;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Makes the calls the ad SDK makes: reads the bot-detection config from the loopback server and
 * prints the merged config its callback receives, then a viewability state.
 */
@RunWith(RobolectricTestRunner.class)
public class BotDetectionConfigExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().start();
        // getBaseUrl is read after start(), so the URL points at the running server; the version
        // parameter is left empty.
        sw config = new sw.a().b(server.getBaseUrl() + "/botdetect/config?version=").c(10).d(60).d(true)
                .a(new HashMap<String, Integer>()).a(new HashSet<String>()).a(new sz() {
                    @Override
                    public void a(long time, String body, String merged, long requestMillis) {
                        // Runs of whitespace collapse to single spaces, so a multi-line body
                        // prints on one line.
                        System.out.println("server sent: " + body.replaceAll("\\s+", " "));
                        System.out.println("merged config: " + merged);
                    }
                }).a();
        sx reader = new sx(RuntimeEnvironment.getApplication(), config);
        reader.a();
        System.out.println("read: " + reader.c() + ", requests: " + server.getHits());
        server.stop();

        st state = new st(su.IS_VIEWABLE, 0.8F);
        System.out.println("state viewable=" + state.a() + " code=" + state.b() + " ratio=" + state.c() + " extras=" + state.d());
    }
}
