package com.tellalin.sdk.userinterface.card;

/**
 * A screen that shows a VPAID creative.
 */
public interface VpaidView {

    /**
     * What the VPAID controller asks of the screen, and the creative's events it reports.
     */
    interface VpaidViewListener {

        void loadHtml(String html);

        /**
         * The controller loads its page through this, using the campaign's interstitial base URL.
         */
        void loadHtmlWithBaseUrl(String baseUrl, String html);

        void cleanUp();

        void onAdStarted();

        void onAdPaused();

        void onAdResumed();

        void onAdSkipped();

        void onAdInteraction();

        /**
         * linkOpen is true when a click-through was opened before the ad ended.
         */
        void onAdCompleted(boolean linkOpen);

        void onAdFailed();
    }
}
