package com.tellalin.sdk.session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One counted event of a network, as the session tracker receives it.
 */
public class SessionEvent {

    private final int networkId;
    private final int eventId;
    private final int count;

    public SessionEvent(int networkId, int eventId, int count) {
        this.networkId = networkId;
        this.eventId = eventId;
        this.count = count;
    }

    public JSONObject toJson() throws JSONException {
        // The keys match the tracker's JSON. For example, network 42, event 1, count 2 gives
        // {"network_id":42,"event_id":1,"count":2}.
        return new JSONObject().put("network_id", networkId).put("event_id", eventId).put("count", count);
    }
}
