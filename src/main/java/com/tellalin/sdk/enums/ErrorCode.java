package com.tellalin.sdk.enums;

/**
 * Errors the SDK reports to the app; toString gives the text the app receives.
 */
public enum ErrorCode {
    /**
     * The trailing spaces are part of the text the app receives.
     */
    ERROR_INVALID_DATA("Invalid data received from server. "),
    ERROR_NO_ADNETWORK("No ad network available."),
    ERROR_SDK_NOT_INITIALISED("SDK not initialised, call setTellalinConfig first."),
    ERROR_NETWORK("Network request failed. ");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // The message itself, so rewording an entry changes what apps see.
        return message;
    }
}
