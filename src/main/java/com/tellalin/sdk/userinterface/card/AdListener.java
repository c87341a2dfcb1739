package com.tellalin.sdk.userinterface.card;

/**
 * What an ad screen reports to the fragment that hosts it.
 */
public interface AdListener {

    void onAdDisplayed();

    void onAdClosed(boolean isGratify);

    void onAdCompleted();

    void onAdFailed();

    void onAdRewarded();

    void onAdSkipped();
}
