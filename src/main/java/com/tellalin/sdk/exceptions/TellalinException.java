package com.tellalin.sdk.exceptions;

/**
 * A failure the SDK reports with a message meant for the app.
 */
public class TellalinException extends Exception {

    /**
     * Carries only a message, no cause.
     */
    public TellalinException(String message) {
        super(message);
    }
}
