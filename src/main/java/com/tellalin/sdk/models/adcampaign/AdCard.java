package com.tellalin.sdk.models.adcampaign;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A start (position 1) or end (position 2) card of a campaign: an image or HTML page shown for a
 * duration in seconds, with a click URL and its own trackers.
 */
public class AdCard implements Serializable {

    private final int cardPosition;
    private final String cardType;
    private final String url;
    private final String clickUrl;
    private final int duration;
    private final int prefetchThreshold;
    private final Map<String, List<String>> trackers;
    private String prefetchedContent;

    public AdCard(JSONObject json) {
        cardPosition = json.optInt("position");
        cardType = json.optString("type");
        url = json.optString("url");
        clickUrl = json.optString("click_url");
        duration = json.optInt("duration");
        prefetchThreshold = json.optInt("prefetch_threshold");
        trackers = AdCampaign.parseTrackers(json.optJSONObject("trackers"));
    }

    public int getCardPosition() {
        return cardPosition;
    }

    public String getCardType() {
        return cardType;
    }

    public String getUrl() {
        return url;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }

    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    public String getPrefetchedContent() {
        return prefetchedContent;
    }

    public void setPrefetchedContent(String prefetchedContent) {
        this.prefetchedContent = prefetchedContent;
    }
}
