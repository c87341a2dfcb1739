/*
 * Holds the four analytics strings from a response's campaign_data, trimmed once at construction,
 * for AdCampaign.fromJson to build before it runs Moat parsing.
 */
package com.tellalin.sdk.models.adcampaign;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The analytics part of a campaign as its ad response's campaign_data gives it.
 */
public class CampaignData implements Serializable {

    private final String analytics;
    private final String analyticsKey;
    private final String analyticsData;
    private final String moatVastIds;

    public CampaignData(JSONObject json) {
        // A missing key reads as empty text before trim, so none of the four getters returns null.
        analytics = json.optString("analytics").trim();
        analyticsKey = json.optString("analytics_key").trim();
        analyticsData = json.optString("analytics_data").trim();
        moatVastIds = json.optString("moat_vast_ids").trim();
    }

    public String getAnalytics() {
        return analytics;
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    public String getAnalyticsData() {
        return analyticsData;
    }

    public String getMoatVastIds() {
        return moatVastIds;
    }
}
