/*
 * Holds one campaign's id, its tracking URLs and its impression timing as a plain serializable
 * bean. Every field starts as null or 0 and is set only through setters, and nothing here checks
 * values, so any getter can return null.
 */
package com.mintegral.msdk.base.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A video campaign and its tracking URLs. advImpList maps a countdown second to the third-party
 * URL sent at that second; tImp is the countdown second of the impression, 0 for the first tick.
 */
public class CampaignEx implements Serializable {

    private String id;
    private String impressionURL;
    private String onlyImpressionURL;
    /**
     * VideoReporter uses this as the URL of each play-event row.
     */
    private String noticeUrl;
    private String clickURL;
    /**
     * Whole seconds, the same unit as the timeCountDown that PlayerStateListener.onPlayProgress
     * reports.
     */
    private int tImp;
    /**
     * Keyed by countdown second, so there is at most one URL per second; the setter stores the
     * given map itself, not a copy.
     */
    private Map<Integer, String> advImpList;
    private List<String> adUrlList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImpressionURL() {
        return impressionURL;
    }

    public void setImpressionURL(String impressionURL) {
        this.impressionURL = impressionURL;
    }

    public String getOnlyImpressionURL() {
        return onlyImpressionURL;
    }

    public void setOnlyImpressionURL(String onlyImpressionURL) {
        this.onlyImpressionURL = onlyImpressionURL;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    public int getTImp() {
        return tImp;
    }

    public void setTImp(int tImp) {
        this.tImp = tImp;
    }

    public Map<Integer, String> getAdvImpList() {
        return advImpList;
    }

    public void setAdvImpList(Map<Integer, String> advImpList) {
        this.advImpList = advImpList;
    }

    public List<String> getAdUrlList() {
        return adUrlList;
    }

    public void setAdUrlList(List<String> adUrlList) {
        this.adUrlList = adUrlList;
    }
}
