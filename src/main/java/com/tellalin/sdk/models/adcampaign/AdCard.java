package com.tellalin.sdk.models.adcampaign;

import android.content.Context;
import android.graphics.Point;

import com.tellalin.sdk.models.CalendarEvent;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A start (position 1) or end (position 2) card of a campaign: an image (type 1) or HTML page
 * (type 2) shown for a duration in seconds, with a click URL, its own trackers and, for a calendar
 * card, the event it adds.
 */
public class AdCard implements Serializable {

    private final int cardPosition;
    private final int cardType;
    private final String url;
    private final String clickUrl;
    private final int duration;
    private final int prefetchThreshold;
    private final Map<String, List<String>> trackers;
    private final CalendarEvent calendarEvent;
    private String prefetchedContent;

    public AdCard(JSONObject json) {
        // A missing position reads as 0, which matches neither the start card nor the end card.
        cardPosition = json.optInt("position");
        // A missing type means an image card.
        cardType = json.optInt("type", 1);
        url = json.optString("url");
        clickUrl = json.optString("click_url");
        // Seconds; 0 when missing.
        duration = json.optInt("duration");
        prefetchThreshold = json.optInt("prefetch_threshold");
        // Parsed like the campaign's trackers, so this is never null.
        trackers = AdCampaign.parseTrackers(json.optJSONObject("trackers"));
        JSONObject event = json.optJSONObject("calendar_event");
        // Null when the card adds no calendar event.
        calendarEvent = event == null ? null : new CalendarEvent(event);
    }

    public int getCardPosition() {
        return cardPosition;
    }

    public int getCardType() {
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

    public CalendarEvent getCalendarEvent() {
        return calendarEvent;
    }

    /**
     * Where the card image, fitted to a screen size, is kept in the card cache folder.
     */
    public String getCachedImagePath(Context context, String folder, Point screenSize) {
        // The name is the hex hash of the URL plus the size, for example "5e3a1f_1080x1920". Each
        // screen size gets its own fitted copy.
        return new File(folder, Integer.toHexString(url.hashCode()) + "_" + screenSize.x + "x" + screenSize.y).getAbsolutePath();
    }

    public String getPrefetchedContent() {
        return prefetchedContent;
    }

    /**
     * This is the only field set after construction.
     */
    public void setPrefetchedContent(String prefetchedContent) {
        this.prefetchedContent = prefetchedContent;
    }
}
