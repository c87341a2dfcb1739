package com.tellalin.sdk.userinterface.card;

import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * A controller of one ad screen. The host suspends, resumes and closes it with the screen; a
 * controller that has nothing to do then keeps the defaults.
 */
public interface AdView {

    enum ViewType {
        IMAGE, HTML, VIDEO
    }

    AdCampaign getAdCampaign();

    default ViewType getViewType() {
        return ViewType.VIDEO;
    }

    default void onSuspend() {
    }

    default void onResume() {
    }

    default void onClose() {
    }
}
