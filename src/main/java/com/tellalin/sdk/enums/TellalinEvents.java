/*
 * Lists each ad event with a number, 1 to 29 in declaration order, and the name under which a
 * campaign keeps that event's tracker URLs. TellalinBannerView, for instance, looks up trackers
 * with getDescription.
 */
package com.tellalin.sdk.enums;

/**
 * Ad events: the value is the event id sent to the session tracker, the description is the key of
 * the event's tracker URLs in a campaign.
 */
public enum TellalinEvents {
    VIDEO_EVENT_AD_AVAILABLE(1, "adAvailable"),
    VIDEO_EVENT_IMPRESSION(2, "impression"),
    VIDEO_EVENT_CREATIVE_VIEW(3, "creativeView"),
    VIDEO_EVENT_START(4, "start"),
    VIDEO_EVENT_FIRSTQUARTILE(5, "firstQuartile"),
    VIDEO_EVENT_MIDPOINT(6, "midpoint"),
    VIDEO_EVENT_THIRDQUARTILE(7, "thirdQuartile"),
    VIDEO_EVENT_COMPLETE(8, "complete"),
    VIDEO_EVENT_PAUSE(9, "pause"),
    VIDEO_EVENT_MUTE(10, "mute"),
    VIDEO_EVENT_UNMUTE(11, "unmute"),
    VIDEO_EVENT_SKIP(12, "skip"),
    VIDEO_EVENT_CLOSE(13, "close"),
    /**
     * A view click is keyed "clickTracking", so the banner's link clicks fire the trackers stored
     * under that name.
     */
    VIDEO_EVENT_VIEW_CLICK(14, "clickTracking"),
    VIDEO_EVENT_CUSTOM_CLICK(15, "customClick"),
    VIDEO_EVENT_PLAY_BUTTON_CLICK(16, "playButtonClick"),
    VIDEO_EVENT_GRATIFICATION(17, "gratification"),
    VIDEO_EVENT_PLAY_ERROR(18, "error"),
    VIDEO_EVENT_FILE_ERROR(19, "fileError"),
    VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION(20, "publisherViewableImpression"),
    VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION(21, "vendorViewableImpression"),
    VIDEO_EVENT_START_CARD_VIEW(22, "startCardView"),
    VIDEO_EVENT_START_CARD_CLICK(23, "startCardClick"),
    VIDEO_EVENT_START_CARD_CLOSE(24, "startCardClose"),
    VIDEO_EVENT_START_CARD_CALENDAR_ADDED(25, "startCardCalendarAdded"),
    VIDEO_EVENT_END_CARD_VIEW(26, "endCardView"),
    VIDEO_EVENT_END_CARD_CLICK(27, "endCardClick"),
    VIDEO_EVENT_END_CARD_CLOSE(28, "endCardClose"),
    VIDEO_EVENT_END_CARD_CALENDAR_ADDED(29, "endCardCalendarAdded");

    /**
     * Given explicitly for each constant rather than taken from the ordinal, so reordering the
     * constants keeps every number.
     */
    private final int value;
    private final String description;

    TellalinEvents(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    /**
     * Used as the key into a campaign's trackers, so changing a description changes which trackers
     * fire for that event.
     */
    public String getDescription() {
        return description;
    }
}
