package com.facebook.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class sx {

    private static final String a = "sx";

    private sw b;
    private final Context c;
    private final AtomicBoolean d;

    public sx(Context context, sw config) {
        this.b = config;
        this.c = context;
        this.d = new AtomicBoolean();
    }

    /**
     * Builds the JSON string passed to the callback; a JSONException is only logged and the fields
     * put so far are still returned.
     */
    private String a(int delay, int sampleRate, boolean disabled, Map<String, Integer> map, JSONArray array, Set<String> set) {
        JSONObject params = new JSONObject();
        try {
            params.put("nostart", disabled ? 1 : 0);
            params.put("fg_interval", sampleRate);
            params.put("bg_interval", delay);
            params.put("sampling", map);
            params.put("dynamic_signals", array != null ? array.toString() : new JSONArray());
            params.put("excluded_signals", set != null ? set.toString() : new HashSet());
        } catch (JSONException jsonException) {
            Log.e(a, "JSONException", jsonException);
        }
        return params.toString();
    }

    /**
     * Merges a config response into the current values and rebuilds b from them; a null body or
     * non-200 status leaves the local values unchanged.
     */
    private void a(tc response) {
        sz callback = this.b.o();
        int delay = this.b.h();
        int sampleRate = this.b.i();
        boolean disabled = this.b.j();
        Map<String, Integer> signalTypeSampleRate = this.b.k();
        JSONArray dynamicSignalCollectionTypes = this.b.l();
        Set<String> signalCollectionExcludedTypes = this.b.m();
        String body = response.b();
        if (body != null) {
            try {
                if (response.a() == 200) {
                    JSONObject responseBody = new JSONObject(body);
                    // Server intervals can only raise the locally configured values
                    delay = Math.max(responseBody.has("bg_interval") ? responseBody.getInt("bg_interval") : -1, this.b.h());
                    sampleRate = Math.max(responseBody.has("fg_interval") ? responseBody.getInt("fg_interval") : -1, this.b.i());
                    // Server can only disable, never re-enable a locally disabled start.
                    disabled = this.b.j() || (responseBody.has("nostart") && responseBody.getInt("nostart") != 0);
                    if (responseBody.has("sampling")) {
                        JSONObject sampling = new JSONObject(responseBody.getString("sampling"));
                        Iterator<String> it = sampling.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // A non-numeric sampling value throws NumberFormatException, which the
                            // JSONException catch does not handle.
                            signalTypeSampleRate.put(key, Integer.parseInt(sampling.optString(key)));
                        }
                    }
                    dynamicSignalCollectionTypes = responseBody.has("dynamic_signals") ? responseBody.getJSONArray("dynamic_signals") : new JSONArray();
                    JSONArray excludedTypes = responseBody.has("excluded_signals") ? responseBody.getJSONArray("excluded_signals") : new JSONArray();
                    for (int i = 0; i < excludedTypes.length(); i++) {
                        // Excluded types are only added to the set from m(), never removed.
                        signalCollectionExcludedTypes.add(excludedTypes.getString(i));
                    }
                }
            } catch (JSONException jsonException) {
                Log.e(a, "Json Parsing Error ", jsonException);
            }
        }
        // Rebuilt even when parsing failed, keeping the updated values that were read before the
        // error.
        this.b = new sw.a().b(this.b.g()).c(delay).d(sampleRate).a(this.b.a()).b(this.b.c()).a(this.b.b()).b(this.b.e()).c(disabled).a(this.b.d()).d(this.b.n()).a(this.b.f()).a(this.b.o()).a(signalTypeSampleRate).a(dynamicSignalCollectionTypes).a(signalCollectionExcludedTypes).e(this.b.p()).f(this.b.q()).g(this.b.r()).h(this.b.s()).i(this.b.t()).j(this.b.u()).k(this.b.v()).l(this.b.w()).m(this.b.x()).n(this.b.y()).o(this.b.z()).p(this.b.A()).q(this.b.B()).a();
        if (callback != null) {
            callback.a(tu.a(), body, a(delay, sampleRate, disabled, signalTypeSampleRate, dynamicSignalCollectionTypes, signalCollectionExcludedTypes), response.c());
        }
    }

    @SuppressLint("CatchGeneralException")
    public void a() {
        // Does nothing unless n() is true.
        if (!this.b.n()) {
            return;
        }
        // Once d is set, later calls skip the request; d is set only after a response is handled
        // without an exception.
        if (!this.d.get()) {
            try {
                String versionName = this.c.getPackageManager().getPackageInfo(this.c.getPackageName(), 0).versionName;
                // The request URL is g() with the app's version name appended.
                tb request = new tb(this.b.g() + versionName, "GET");
                a(request.a());
                this.d.compareAndSet(false, true);
            } catch (Exception e) {
                Log.e(a, "BaseBotDetection::WhiteOpsConfigReader PackageManager.NameNotFoundException", e);
            }
        }
    }

    public sw b() {
        return this.b;
    }

    public boolean c() {
        return this.d.get();
    }
}
