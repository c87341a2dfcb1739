/*
 * Holds one mediation network's settings: the identity and integration fields fixed at
 * construction, and serving settings such as format, caching timeout, incent flags and request URL
 * that are set afterwards. The custom data string is parsed into a map once, in the constructor,
 * through MediationLoader.parseStringMap. Being Serializable, an instance can travel in an Intent,
 * as S2SAdNetwork does when it starts the ad activity.
 */
package com.tellalin.sdk.adnetworks;

import com.tellalin.sdk.mediation.MediationLoader;

import java.io.Serializable;
import java.util.Map;

/**
 * One network of the mediation response: who it is, how it is integrated and what it serves.
 */
public class AdNetworkInfo implements Serializable {

    private final String name;
    private final String className;
    private final String integrationType;
    private final String networkId;
    /**
     * Parsed once at construction; getCustomData hands out this same map, not a copy.
     */
    private final Map<String, String> customData;
    private int adFormat;
    private int networkType;
    private String comScorePartnerId;
    private long cachingTimeOut;
    private int isIncent;
    private int isNonIncent;
    private int responseFormat;
    /**
     * Starts empty, while the other mutable fields start at Java defaults (0 or null);
     * S2SAdNetwork sends its ad request to this URL.
     */
    private String requestUrl = "";

    public AdNetworkInfo(String name, String className, String integrationType, String networkId, String customData) {
        this.name = name;
        this.className = className;
        this.integrationType = integrationType;
        this.networkId = networkId;
        this.customData = MediationLoader.parseStringMap(customData);
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getIntegrationType() {
        return integrationType;
    }

    public String getNetworkId() {
        return networkId;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    /**
     * The SDK's own network, whose campaigns carry its gratification and tracking rules.
     */
    public boolean isTellalinNetwork() {
        // Compares case-insensitively, so "tellalin" and "TELLALIN" both match; a null name gives
        // false.
        return "Tellalin".equalsIgnoreCase(name);
    }

    public int getAdFormat() {
        return adFormat;
    }

    public void setAdFormat(int adFormat) {
        this.adFormat = adFormat;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public String getComScorePartnerId() {
        return comScorePartnerId;
    }

    public void setComScorePartnerId(String comScorePartnerId) {
        this.comScorePartnerId = comScorePartnerId;
    }

    public long getCachingTimeOut() {
        return cachingTimeOut;
    }

    public void setCachingTimeOut(long cachingTimeOut) {
        this.cachingTimeOut = cachingTimeOut;
    }

    /**
     * The incent flags are plain ints, and nothing here limits them to 0 or 1.
     */
    public int getIsIncent() {
        return isIncent;
    }

    public void setIsIncent(int isIncent) {
        this.isIncent = isIncent;
    }

    public int getIsNonIncent() {
        return isNonIncent;
    }

    public void setIsNonIncent(int isNonIncent) {
        this.isNonIncent = isNonIncent;
    }

    public int getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(int responseFormat) {
        this.responseFormat = responseFormat;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
}
