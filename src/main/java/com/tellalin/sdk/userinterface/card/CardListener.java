package com.tellalin.sdk.userinterface.card;

/**
 * What a card reports to its host, and the actions and ad types the cards deal in.
 */
public interface CardListener<T> {

    enum Action {
        ACTION_ADD_CALENDAR, ACTION_DIAL, ACTION_SMS, ACTION_MAIL_TO, ACTION_INTENT, ACTION_WHATSAPP, ACTION_SHARE, ACTION_VIEW
    }

    /**
     * The parts of an ad a screen shows: the start card, the ad itself, the end card.
     */
    enum AdType {
        /**
         * The video screen reports all of its own events as AD_TYPE_TELLALIN.
         */
        AD_TYPE_START_CARD, AD_TYPE_TELLALIN, AD_TYPE_END_CARD
    }

    void onCardReady();

    void onCardError();

    void onCardShown();

    void onCardFinished();

    void onCardClosed(boolean isCurrentCardClick);

    void onCardDismissed();
}
