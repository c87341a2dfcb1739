/*
 * Holds a calendar event's texts, start, end and time zone, filled either from a JSON object or
 * through setters. Start and end stay strings; nothing here parses them.
 */
package com.tellalin.sdk.models;

import java.io.Serializable;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * An event an ad offers to add to the user's calendar; start and end are ISO 8601 date-times
 * ("2026-12-24T18:00:00"), read in the event's time zone.
 */
public class CalendarEvent implements Serializable {

    private String title;
    private String summary;
    private String description;
    /**
     * No JSON key fills content; only setContent does, so it stays null after the JSON
     * constructor.
     */
    private String content;
    private String location;
    private String start;
    private String end;
    /**
     * The device zone at creation is kept unless the JSON names another one or setTimeZone
     * replaces it.
     */
    private TimeZone timeZone = TimeZone.getDefault();

    public CalendarEvent() {
    }

    /**
     * optString gives "" for an absent key, so missing texts, start and end become empty strings
     * rather than null.
     */
    public CalendarEvent(JSONObject json) {
        title = json.optString("title");
        summary = json.optString("summary");
        description = json.optString("description");
        location = json.optString("location");
        start = json.optString("start");
        end = json.optString("end");
        if (json.has("timezone")) {
            // TimeZone.getTimeZone returns GMT for an ID it does not know, so a misspelt zone
            // quietly becomes GMT.
            timeZone = TimeZone.getTimeZone(json.optString("timezone"));
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
