package com.tellalin.sdk.session;

/**
 * Mediation events reported per network to the network event tracker.
 */
public enum NetworkTrackerEvents {
    /**
     * The number, not the name, is what goes to the tracker as the event parameter.
     */
    MEDIATION_NETWORK_DEFAULTED(1);

    private final int value;

    NetworkTrackerEvents(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
