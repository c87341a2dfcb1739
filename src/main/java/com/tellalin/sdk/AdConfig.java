package com.tellalin.sdk;

import com.tellalin.sdk.enums.OutStreamVideoType;

import java.io.Serializable;

/**
 * What the app asked for: a screen, rewarded or not, in one ad format. Two configs with the same
 * three values are the same request.
 */
public class AdConfig implements Serializable {

    public final String screenName;
    public final boolean isRewarded;
    public final int adFormat;
    /**
     * This field is mutable and left out of equals and hashCode, so configs differing only here
     * are equal.
     */
    public OutStreamVideoType outStreamVideoType = OutStreamVideoType.NONE;

    public AdConfig(String screenName, boolean isRewarded, int adFormat) {
        this.screenName = screenName;
        this.isRewarded = isRewarded;
        this.adFormat = adFormat;
    }

    public String toStringForLog() {
        return "[screen: " + screenName + ", rewarded: " + isRewarded + ", format: " + adFormat + "]";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AdConfig)) {
            return false;
        }
        AdConfig other = (AdConfig) object;
        return isRewarded == other.isRewarded && adFormat == other.adFormat
                && (screenName == null ? other.screenName == null : screenName.equals(other.screenName));
    }

    @Override
    public int hashCode() {
        // It uses the same three fields as equals, so equal configs hash alike; e.g. a null
        // screen, rewarded, format 2 gives (0*31+1)*31+2 = 33.
        return ((screenName == null ? 0 : screenName.hashCode()) * 31 + (isRewarded ? 1 : 0)) * 31 + adFormat;
    }
}
