/*
 * Collects a user's skip feedback through setters and turns it into the JSON that SkipFeedbackTask
 * sends; nothing is checked, so each field holds whatever its caller passed.
 */
package com.tellalin.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Why the user skipped an ad, as the feedback tracker receives it; the skip time is in seconds.
 */
public class SkipFeedback {

    private String reason;
    private String comment;
    private String suggestion;
    private String offerId;
    private String skipTime;

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setSkipTime(String skipTime) {
        this.skipTime = skipTime;
    }

    public JSONObject toJson() throws JSONException {
        // A field that was never set stays null, and org.json's put with a null value removes the
        // key, so unset fields are simply absent from the object.
        return new JSONObject().put("reason", reason).put("comment", comment).put("suggestion", suggestion)
                .put("offer_id", offerId).put("skip_time", skipTime);
    }
}
