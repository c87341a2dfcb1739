/*
 * Holds one linear VAST ad as a mutable, serializable data object. Callers set the scalar values
 * through setters or the public fields, and add media files, tracking URLs and extensions straight
 * into the lists and map returned by the getters, which start empty and are never replaced.
 * MediaFile is nested and serializable too, so the whole object graph can be serialized.
 */
package com.tellalin.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of one linear VAST ad that VastBuilder writes. Tracking events are keyed by their VAST
 * name (Impression, Error, ClickTracking, start, ...), each with its URLs.
 */
public class VastAd implements Serializable {

    /**
     * These defaults stay in place until overwritten: version "3.0" and a zero duration in
     * HH:MM:SS form.
     */
    public String version = "3.0";
    public String duration = "00:00:00";
    /**
     * adParameters has no default and stays null until set.
     */
    public String adParameters;
    public List<String> verificationScripts = new ArrayList<>();

    private String id;
    private String adTitle;
    private String clickThroughUrl;
    private List<MediaFile> mediaFiles = new ArrayList<>();
    private Map<String, List<String>> trackingEvents = new HashMap<>();
    private List<String> extensions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this ad.
     */
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * The map starts empty and the caller creates each URL list, so a lookup for an event that was
     * never added returns null.
     */
    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    /**
     * One rendition of the creative. Width, height and bitrate are kept as the text written to the
     * document; scalable and maintainAspectRatio stay null when the ad does not say.
     */
    public static class MediaFile implements Serializable {

        private String url;
        private String delivery;
        private String type;
        private String width;
        private String height;
        private String bitrate;
        private Boolean scalable;
        private Boolean maintainAspectRatio;
        private String apiFramework;

        /**
         * Only the six text values are set here; scalable, maintainAspectRatio and apiFramework
         * stay null until their setters are called.
         */
        public MediaFile(String url, String delivery, String type, String width, String height, String bitrate) {
            this.url = url;
            this.delivery = delivery;
            this.type = type;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public String getUrl() {
            return url;
        }

        public String getDelivery() {
            return delivery;
        }

        public String getType() {
            return type;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getBitrate() {
            return bitrate;
        }

        public Boolean getScalable() {
            return scalable;
        }

        public void setScalable(Boolean scalable) {
            this.scalable = scalable;
        }

        public Boolean getMaintainAspectRatio() {
            return maintainAspectRatio;
        }

        public void setMaintainAspectRatio(Boolean maintainAspectRatio) {
            this.maintainAspectRatio = maintainAspectRatio;
        }

        public String getApiFramework() {
            return apiFramework;
        }

        public void setApiFramework(String apiFramework) {
            this.apiFramework = apiFramework;
        }
    }
}
