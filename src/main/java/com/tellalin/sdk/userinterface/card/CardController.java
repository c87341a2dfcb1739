/*
 * Drives one HTML card through load, display, countdown and close. The first page load sends the
 * card's view trackers, tells the listener and starts the countdown. pause cancels the countdown
 * and keeps the time left, and resume restarts it from there. The end of the countdown closes the
 * card the same way the close button does. Every tracker call picks the start-card or end-card
 * list by the card's position.
 */
package com.tellalin.sdk.userinterface.card;

import android.app.Activity;

import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.utils.TickTimer;

/**
 * An HTML start (position 1) or end (position 2) card: its prefetched page when there is one, else
 * its URL. It closes itself after the card's duration, counted while it is not paused; a link the
 * page follows is the card's click.
 */
public class CardController extends AdController {

    private final AdCard card;
    private final boolean startCard;
    private TickTimer timer;
    private long remaining;
    private boolean shown;

    public CardController(Activity activity, int position, AdListener listener, AdCampaign campaign) {
        super(activity, listener, campaign);
        this.card = campaign.getCard(position);
        // Any position other than 1 is treated as an end card when choosing trackers.
        this.startCard = position == 1;
        // remaining is in milliseconds. A 5-second card starts with 5000.
        this.remaining = card.getDuration() * 1000L;
    }

    @Override
    public void onViewReady() {
        if (card.getPrefetchedContent() != null) {
            webView.loadDataWithBaseURL(card.getUrl(), card.getPrefetchedContent(), "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(card.getUrl());
        }
    }

    @Override
    protected void onPageLoaded() {
        // Later page loads, such as a reload, send no second view tracker and start no second
        // timer.
        if (shown) {
            return;
        }
        shown = true;
        sendTrackers(card.getTrackers().get(startCard ? TellalinEvents.VIDEO_EVENT_START_CARD_VIEW.getDescription()
                : TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription()));
        listener.onAdDisplayed();
        // resume runs here, after shown is set, so the timer can start. A resume that comes
        // earlier returns without a timer.
        resume();
    }

    @Override
    protected void onLinkClicked(String url) {
        sendTrackers(card.getTrackers().get(startCard ? TellalinEvents.VIDEO_EVENT_START_CARD_CLICK.getDescription()
                : TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription()));
        super.onLinkClicked(url);
    }

    @Override
    protected void close(boolean isGratify) {
        // pause cancels a running timer first, so a manual close cannot be followed by a second,
        // timed close.
        pause();
        sendTrackers(card.getTrackers().get(startCard ? TellalinEvents.VIDEO_EVENT_START_CARD_CLOSE.getDescription()
                : TellalinEvents.VIDEO_EVENT_END_CARD_CLOSE.getDescription()));
        super.close(isGratify);
    }

    @Override
    public void pause() {
        super.pause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void resume() {
        super.resume();
        // No timer starts before the card is shown, when one is already running, or when the
        // duration is zero or negative. A card without a duration stays until it is closed.
        if (!shown || timer != null || card.getDuration() <= 0) {
            return;
        }
        timer = new TickTimer(remaining, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // remaining follows the countdown in 100 ms steps. A card paused with 3200 ms left
                // resumes from 3200, not from its full duration.
                remaining = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // The field is cleared before close, so the pause inside close does not cancel the
                // timer that is finishing.
                timer = null;
                close(false);
            }
        };
        timer.start();
    }
}
