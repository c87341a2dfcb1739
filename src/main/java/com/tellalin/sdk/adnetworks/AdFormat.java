package com.tellalin.sdk.adnetworks;

/**
 * The ad formats a mediated network can serve, by the number the mediation response gives.
 */
public enum AdFormat {
    /**
     * These numbers are the format values in the mediation response and in AdConfig.adFormat;
     * changing them breaks the matching.
     */
    VIDEO(1),
    INTERSTITIAL(2),
    BANNER(3);

    private final int value;

    AdFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
