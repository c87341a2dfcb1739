package com.mintegral.msdk.base.entity;

/**
 * One report row: its event key, the network it happened on, the URL concerned and the reason.
 */
public class ReportData {

    private final String key;
    /**
     * One of the DeviceUtils NETWORK_ codes; networkTypeName is its text form.
     */
    private final int networkType;
    private final String url;
    private final String reason;
    private final String networkTypeName;

    /**
     * The fields are final. ReportDao stores each one under the column of the same name and adds
     * the time itself.
     */
    public ReportData(String key, int networkType, String url, String reason, String networkTypeName) {
        this.key = key;
        this.networkType = networkType;
        this.url = url;
        this.reason = reason;
        this.networkTypeName = networkTypeName;
    }

    public String getKey() {
        return key;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String getUrl() {
        return url;
    }

    public String getReason() {
        return reason;
    }

    public String getNetworkTypeName() {
        return networkTypeName;
    }
}
