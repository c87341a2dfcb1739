package com.tellalin.sdk.userinterface.card;

import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * A controller of one ad screen, which the host suspends, resumes and closes with the screen.
 */
public interface AdView {

    /**
     * This enum has no constants, so getViewType can only return null.
     */
    enum ViewType {
    }

    AdCampaign getAdCampaign();

    ViewType getViewType();

    void onSuspend();

    void onResume();

    void onClose();
}
