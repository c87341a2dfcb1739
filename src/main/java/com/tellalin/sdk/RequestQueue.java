/*
 * Keeps one process-wide registry of ApiRequest objects by string key, in a ConcurrentHashMap, so
 * several threads may register and look them up at once.
 */
package com.tellalin.sdk;

import com.tellalin.sdk.models.ApiRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracker APIs the mediation response registered, by their key (session_tracker,
 * network_event_tracker, ...).
 */
public class RequestQueue {

    private static final RequestQueue instance = new RequestQueue();
    /**
     * A later addRequest with the same key replaces the earlier request; getRequest returns null
     * for a key never added.
     */
    private final Map<String, ApiRequest> requests = new ConcurrentHashMap<String, ApiRequest>();

    public static RequestQueue getInstance() {
        return instance;
    }

    public void addRequest(String key, ApiRequest request) {
        requests.put(key, request);
    }

    public ApiRequest getRequest(String key) {
        return requests.get(key);
    }
}
