/*
 * A plain holder of a server notification's fields. Each field is a string with its own getter and
 * setter, and no conversion or check is done, so every value, including null, is kept as given.
 * The schedule fields (repeatBy, frequency, dates, hour and days) stay as text for their readers
 * to interpret.
 */
package com.tellalin.sdk.notification;

/**
 * A notification the server sent for this app, as NotificationParser keeps it; times are epoch
 * milliseconds as text.
 */
public class TellalinNotification {

    /**
     * No constructor sets defaults, so every field is null until its setter runs.
     */
    private String id;
    private String appId;
    private String header;
    private String body;
    private String image;
    private String receivedTime;
    /**
     * Kept separately from appId; no code here links the two.
     */
    private String appUuid;
    private String repeatBy;
    private String frequency;
    private String dates;
    private String hour;
    private String days;
    private String insertTime;

    public String getId() {
        return id;
    }

    /**
     * Setters accept any text, and no field is checked against another, so a notification can hold
     * partial data.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(String receivedTime) {
        this.receivedTime = receivedTime;
    }

    public String getAppUuid() {
        return appUuid;
    }

    public void setAppUuid(String appUuid) {
        this.appUuid = appUuid;
    }

    public String getRepeatBy() {
        return repeatBy;
    }

    public void setRepeatBy(String repeatBy) {
        this.repeatBy = repeatBy;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getDates() {
        return dates;
    }

    public void setDates(String dates) {
        this.dates = dates;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }
}
