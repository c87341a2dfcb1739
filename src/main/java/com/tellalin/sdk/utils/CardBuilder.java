package com.tellalin.sdk.utils;

import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * Card checks of a campaign; position 1 is the start card, 2 the end card.
 */
public class CardBuilder {

    /**
     * False for a null campaign or when there is no card at that position.
     */
    public static boolean hasCard(AdCampaign campaign, int position) {
        return campaign != null && campaign.getCard(position) != null;
    }
}
