/*
 * Fetches a remote JSON config at most once, merges it into the current sw config and publishes
 * the result. a() checks config.n(), then sends a GET to config.g() followed by the app's version
 * name, and passes the tc response to handleResponse. handleResponse combines response fields with
 * the local values, rebuilds config through the sw.a builder, and reports the raw body and a
 * merged JSON summary to the config's sz callback. b() returns the current config, and c() tells
 * whether a fetch has completed.
 */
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

    private static final String TAG = "sx";

    private sw config;
    private final Context context;
    private final AtomicBoolean configRead;

    public sx(Context context, sw config) {
        this.config = config;
        this.context = context;
        this.configRead = new AtomicBoolean();
    }

    /**
     * Writes the merged values under the same keys the response uses, with disabled stored as 1 or
     * 0. A non-null array or set is stored as its toString text, and a null one as an empty value.
     * A put failure is logged and the partly filled object is still returned.
     */
    private String buildConfigJson(int delay, int sampleRate, boolean disabled, Map<String, Integer> map, JSONArray array, Set<String> set) {
        JSONObject params = new JSONObject();
        try {
            params.put("nostart", disabled ? 1 : 0);
            params.put("fg_interval", sampleRate);
            params.put("bg_interval", delay);
            params.put("sampling", map);
            params.put("dynamic_signals", array != null ? array.toString() : new JSONArray());
            params.put("excluded_signals", set != null ? set.toString() : new HashSet());
        } catch (JSONException jsonException) {
            Log.e(TAG, "JSONException", jsonException);
        }
        return params.toString();
    }

    /**
     * Merges a config response into the current values and rebuilds config from them; a null body
     * or non-200 status leaves the local values unchanged.
     */
    private void handleResponse(tc response) {
        // Starts from the current config values, so that a null body, a non-200 status or a parse
        // error still leads to the rebuild below.
        sz callback = this.config.o();
        int delay = this.config.h();
        int sampleRate = this.config.i();
        boolean disabled = this.config.j();
        Map<String, Integer> signalTypeSampleRate = this.config.k();
        JSONArray dynamicSignalCollectionTypes = this.config.l();
        Set<String> signalCollectionExcludedTypes = this.config.m();
        String body = response.b();
        if (body != null) {
            try {
                if (response.a() == 200) {
                    JSONObject responseBody = new JSONObject(body);
                    // Server intervals can only raise the locally configured values
                    delay = Math.max(responseBody.has("bg_interval") ? responseBody.getInt("bg_interval") : -1, this.config.h());
                    sampleRate = Math.max(responseBody.has("fg_interval") ? responseBody.getInt("fg_interval") : -1, this.config.i());
                    // A local true always wins. Otherwise any nonzero nostart disables.
                    disabled = this.config.j() || (responseBody.has("nostart") && responseBody.getInt("nostart") != 0);
                    if (responseBody.has("sampling")) {
                        // The value is read as a JSON string and each entry is parsed as an int. A
                        // non-numeric entry throws NumberFormatException, which this catch does
                        // not handle, so it reaches a(). Entries go into the map returned by k(),
                        // not into a copy made here.
                        JSONObject sampling = new JSONObject(responseBody.getString("sampling"));
                        Iterator<String> it = sampling.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            signalTypeSampleRate.put(key, Integer.parseInt(sampling.optString(key)));
                        }
                    }
                    // Dynamic signals are replaced, and an absent key gives an empty array.
                    // Excluded types are instead added to the existing set.
                    dynamicSignalCollectionTypes = responseBody.has("dynamic_signals") ? responseBody.getJSONArray("dynamic_signals") : new JSONArray();
                    JSONArray excludedTypes = responseBody.has("excluded_signals") ? responseBody.getJSONArray("excluded_signals") : new JSONArray();
                    for (int i = 0; i < excludedTypes.length(); i++) {
                        signalCollectionExcludedTypes.add(excludedTypes.getString(i));
                    }
                }
            } catch (JSONException jsonException) {
                // Values assigned before the failing field are kept. For example, a malformed
                // sampling still leaves the new delay and sampleRate in the rebuilt config.
                Log.e(TAG, "Json Parsing Error ", jsonException);
            }
        }
        // Only delay, sampleRate, disabled and the three signal collections come from this method.
        // Every other field is copied from the old config.
        this.config = new sw.a().b(this.config.g()).c(delay).d(sampleRate).a(this.config.a()).b(this.config.c()).a(this.config.b()).b(this.config.e()).c(disabled).a(this.config.d()).d(this.config.n()).a(this.config.f()).a(this.config.o()).a(signalTypeSampleRate).a(dynamicSignalCollectionTypes).a(signalCollectionExcludedTypes).e(this.config.p()).f(this.config.q()).g(this.config.r()).h(this.config.s()).i(this.config.t()).j(this.config.u()).k(this.config.v()).l(this.config.w()).m(this.config.x()).n(this.config.y()).o(this.config.z()).p(this.config.A()).q(this.config.B()).a();
        if (callback != null) {
            // body may be null here. The callback still gets the merged JSON.
            callback.a(tu.a(), body, buildConfigJson(delay, sampleRate, disabled, signalTypeSampleRate, dynamicSignalCollectionTypes, signalCollectionExcludedTypes), response.c());
        }
    }

    @SuppressLint("CatchGeneralException")
    public void a() {
        // When n() is false, nothing is fetched and c() stays false.
        if (!this.config.n()) {
            return;
        }
        // Once configRead is set, later calls skip the request; it is set only after a response is
        // handled without an exception.
        if (!this.configRead.get()) {
            try {
                String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
                // versionName is appended to g() with no separator.
                tb request = new tb(this.config.g() + versionName, "GET");
                handleResponse(request.a());
                this.configRead.compareAndSet(false, true);
            } catch (Exception e) {
                // Any exception from the version lookup, the request or response handling is
                // logged and leaves configRead false, so a later a() call retries.
                Log.e(TAG, "BaseBotDetection::WhiteOpsConfigReader PackageManager.NameNotFoundException", e);
            }
        }
    }

    public sw b() {
        return this.config;
    }

    public boolean c() {
        return this.configRead.get();
    }
}
