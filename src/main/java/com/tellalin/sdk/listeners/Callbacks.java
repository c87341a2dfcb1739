package com.tellalin.sdk.listeners;

/**
 * Result callbacks of the SDK's asynchronous steps.
 */
public class Callbacks {

    public interface WithOnlyFailure<T> {
        void onFailure(T message);
    }

    /**
     * The failure always carries a String, whatever the success type is.
     */
    public interface WithSuccessAndFailure<T> {
        void onSuccess(T result);

        void onFailure(String message);
    }
}
