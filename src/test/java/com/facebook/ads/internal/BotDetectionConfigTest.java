/*
 * Robolectric tests that build settings with sw.a, pass them to sx, and run it against a local
 * AdServer that is started and stopped around each test. They check which requests reach the
 * server, what JSON text the sz callback receives and what the getters report afterwards; the last
 * test checks values read from st.
 */
package com.facebook.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellalin.stubs.AdServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BotDetectionConfigTest {

    private AdServer server;
    private final List<String> configs = new ArrayList<>();
    /**
     * Only the third argument is kept, so configs.get(0) is the first config text delivered.
     */
    private final sz callback = new sz() {
        @Override
        public void a(long time, String body, String config, long requestMillis) {
            configs.add(config);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every test shares the same local values (10 and 60, sampling touch 10 and scroll 5, an empty
     * set and 7L); only the path and the two flags differ.
     */
    private sw config(String path, boolean disabled, boolean enabled) {
        Map<String, Integer> sampling = new HashMap<>();
        sampling.put("touch", 10);
        sampling.put("scroll", 5);
        return new sw.a().b(server.getBaseUrl() + path).c(10).d(60).c(disabled).d(enabled)
                .a(sampling).a(new HashSet<String>()).a(callback).a(7L).a();
    }

    @Test
    public void readsVersionedConfigAndMergesIt() throws Exception {
        sx reader = new sx(RuntimeEnvironment.getApplication(), config("/botdetect/config?v=", false, true));
        reader.a();

        // The path ends in "?v=", and the expected hit shows "1.0" appended to it.
        assertEquals("[GET /botdetect/config?v=1.0]", server.getHits().toString());
        assertTrue(reader.c());
        JSONObject merged = new JSONObject(configs.get(0));
        // Compared with the failed-fetch test, bg_interval moves from 10 to 30 while fg_interval
        // stays 60, and sampling keeps the local scroll=5 next to touch=50 and motion=25.
        assertEquals(30, merged.getInt("bg_interval"));
        assertEquals(60, merged.getInt("fg_interval"));
        assertEquals(0, merged.getInt("nostart"));
        String sampling = merged.getString("sampling");
        assertTrue(sampling, sampling.contains("touch=50") && sampling.contains("motion=25") && sampling.contains("scroll=5"));
        assertEquals("[\"battery\",\"orientation\"]", merged.getString("dynamic_signals"));
        assertEquals("[location]", merged.getString("excluded_signals"));
        assertEquals(30, reader.b().h());
        assertEquals(7L, reader.b().a());
        assertEquals(Integer.valueOf(25), reader.b().k().get("motion"));
        assertEquals(2, reader.b().l().length());

        // A second call sends no new request, so the hit count stays at one.
        reader.a();
        assertEquals(1, server.getHits().size());
    }

    @Test
    public void failedResponseKeepsLocalValuesAndLocalDisableStays() throws Exception {
        // With an unknown path and the first flag true, the callback still gets the local values,
        // and nostart is 1.
        sx reader = new sx(RuntimeEnvironment.getApplication(), config("/botdetect/missing?v=", true, true));
        reader.a();

        JSONObject merged = new JSONObject(configs.get(0));
        assertEquals(10, merged.getInt("bg_interval"));
        assertEquals(60, merged.getInt("fg_interval"));
        assertEquals(1, merged.getInt("nostart"));
        assertTrue(merged.getString("sampling").contains("touch=10"));
        assertTrue(reader.b().j());
        assertEquals(Integer.valueOf(10), reader.b().k().get("touch"));
    }

    @Test
    public void disabledReaderSendsNothing() {
        // With the second flag false, nothing is requested, nothing is delivered and c() is false.
        sx reader = new sx(RuntimeEnvironment.getApplication(), config("/botdetect/config?v=", false, false));
        reader.a();

        assertTrue(server.getHits().isEmpty());
        assertTrue(configs.isEmpty());
        assertFalse(reader.c());
    }

    @Test
    public void stateAnswersViewabilityRatioAndExtras() {
        st state = new st(su.IS_VIEWABLE, 0.75F);
        assertTrue(state.a());
        assertEquals(1, state.b());
        assertEquals(0.75F, state.c(), 0.0F);
        assertTrue(state.d().isEmpty());
        assertFalse(new st(su.IS_NOT_VIEWABLE).a());
    }
}
