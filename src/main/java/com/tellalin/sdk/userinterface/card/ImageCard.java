/*
 * Controls an image card shown as a campaign's start or end card. The constructor picks the card,
 * and showImage loads its bitmap from the card cache or downloads it, reporting the bitmap,
 * loading state and close to the ImageCallback. Once shown, the card counts down its duration if
 * it has one. A click either adds the card's calendar event or follows its click URL through the
 * base controller. View, click, calendar and close events go to the card's tracking URLs, and the
 * card closes on the close button, timer end, load failure or an explicit close.
 */
package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.ImageDownloader;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.sdk.utils.FileTypeUtils;
import com.tellalin.util.StringHelper;

import java.io.File;
import java.util.List;

public class ImageCard extends BaseCardController {

    private AdCard currentCard;

    private CardCallbacks.ImageCallback imageCallback;

    /**
     * The campaign is set before selectCard runs, because selectCard reads it to choose position 1
     * or 2.
     */
    public ImageCard(Context context, boolean showStartCard, CardCallbacks.ImageCallback imageCallback, AdCampaign campaign) {
        super(context);
        super.setAdCampaign(campaign);
        this.imageCallback = imageCallback;
        selectCard(showStartCard);
    }

    /**
     * Looks up the event's tracking URLs by its description. With no trackers, or none for that
     * event, nothing is sent.
     */
    private void trackEvent(TellalinEvents eventName) {
        if (null == eventTrackers)
            return;

        List<String> trackingUrls = eventTrackers.get(eventName.getDescription());
        sendTrackingUrls(trackingUrls);
    }

    /**
     * Downloads the image. Success hides the loading state, hands over the bitmap and runs the
     * shown steps, while an error logs and closes the card.
     */
    private void loadImage(final String url) {

      //Load Image from url
        ImageDownloader loadImageTask = new ImageDownloader(context.getApplicationContext(), url, new ImageDownloader.Callback() {
            public void onImageDownloaded(Bitmap image) {

                imageCallback.onLoadingChanged(false);
                imageCallback.onImageLoaded(image);
                onImageShown();
            }

            @Override
            public void onError(String errorMsg) {
                Logger.e(errorMsg);
                close();
            }

            @Override
            public void onSuccess(Object response) {
                onImageDownloaded((Bitmap) response);
            }
        });
        loadImageTask.execute();
    }

    /**
     * Position 1 is the start card and 2 the end card. If the campaign has no such card,
     * currentCard stays null, and showing it only closes the card.
     */
    private void selectCard(boolean showStartCard) {
        if (showStartCard)
            currentCard = campaign.getCard(1);
        else
            currentCard = campaign.getCard(2);

        if (null != currentCard) {
            eventTrackers = currentCard.getTrackers();
        }
    }

    /**
     * Returns the path of the cached image fitted to this screen if that file exists, otherwise an
     * empty string, which showImage treats as a cache miss.
     */
    private String getCachedImage() {
        String currentTS = FileDeleter.getCardCachePath(AdManager.getInstance().getApplicationId());
        String fileName;
        try {
            // Casts to TellalinAdActivity for the screen size, so another context throws; this is
            // caught and treated as a cache miss.
            fileName = currentCard.getCachedImagePath(context.getApplicationContext(), currentTS,  ((TellalinAdActivity)context).getScreenSize());
            File imageFile = new File(fileName);
            if (imageFile.exists())
                return fileName;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return "";
    }

    /**
     * Adds the card's calendar event, tracks the start-card or end-card calendar event, and then
     * closes the card.
     */
    private void addEventToCalendar() {
        try {
            handleAction(CardListener.Action.ACTION_ADD_CALENDAR, "", getAdType());
            trackEvent(1 == currentCard.getCardPosition() ? TellalinEvents.VIDEO_EVENT_START_CARD_CALENDAR_ADDED : TellalinEvents.VIDEO_EVENT_END_CARD_CALENDAR_ADDED);
            close();
        } catch (Exception e) {
            Logger.printStackTrace("Image Card Add Event Calendar Failed", e);
        }
    }

    /**
     * The card duration is in seconds, so 5 becomes a 5000 ms countdown. A duration of 0 or less
     * starts no timer, and the card stays until it is closed.
     */
    private void onImageShown() {
        imageCallback.onLoadingChanged(false);
        if (currentCard.getDuration() > 0) {

            remainingTime = currentCard.getDuration() * 1000;
            startTimer(remainingTime);
        }

        trackEvent(1 == currentCard.getCardPosition() ? TellalinEvents.VIDEO_EVENT_START_CARD_VIEW : TellalinEvents.VIDEO_EVENT_END_CARD_VIEW);
        imageCallback.onCardShown();
    }

    public View createView() {
        return new TellalinImageLayout(context);
    }

    @Override
    protected void onTick(long millisUntilFinish) {

    }

    /**
     * Dispatches on the view tag; the progress bar and any unlisted tag do nothing.
     */
    public void onClick(View view) {

        String tag = (String) view.getTag();

        switch (tag) {

            case "tellalin_tag_img_btn_close":
                close();
                break;

            case "tellalin_tag_progress_bar":
                break;

            case "tellalin_tag_img_view_ad":
                try {

                    // A card with a calendar event only adds it and closes, without following the
                    // click URL. The click event is tracked after either path, so after a calendar
                    // add it comes after the close event.
                    if (null != currentCard.getCalendarEvent()) {
                        addEventToCalendar();
                    } else {
                        handleClick(currentCard.getClickUrl(), getAdType());
                    }

                    trackEvent(1 == currentCard.getCardPosition() ? TellalinEvents.VIDEO_EVENT_START_CARD_CLICK : TellalinEvents.VIDEO_EVENT_END_CARD_CLICK);

                } catch (Throwable e) {
                    Logger.printStackTrace("Image Card Click Failed", e);
                }
                break;

            default:
                break;

        }
    }

    /**
     * The timer ending closes the card.
     */
    @Override
    protected void onTimerFinished() {
        close();
    }

    /**
     * Shows the card image from the cache, or downloads it first.
     */
    public void showImage() {

        try {

            String imageUrl = currentCard.getUrl();
            // A missing URL or an unsupported file type closes the card without loading anything.
            if (!StringHelper.isNotEmpty(imageUrl) || !FileTypeUtils.isSupported(imageUrl)) {
                Logger.e("no image card is available!");
                close();
                return;
            }

            // A cached file is decoded and shown at once. Otherwise the download starts and the
            // loading indicator is switched on.
            String fitImagePath = getCachedImage();
            if (StringHelper.isNotEmpty(fitImagePath)) {
                Bitmap imageBitmap = BitmapFactory.decodeFile(fitImagePath);
                imageCallback.onImageLoaded(imageBitmap);
                onImageShown();

            } else {
                loadImage(imageUrl);
                imageCallback.onLoadingChanged(true);
            }
        } catch (Throwable e) {
            Logger.printStackTrace("Image Card Show Failed", e);
            close();
        }
    }

    /**
     * Stops the timer, tracks the close event when a card exists, and reports the close to the
     * callback with false.
     */
    public void close() {
        stopTimer();
        if (null != currentCard)
            trackEvent(1 == currentCard.getCardPosition() ? TellalinEvents.VIDEO_EVENT_START_CARD_CLOSE : TellalinEvents.VIDEO_EVENT_END_CARD_CLOSE);
        imageCallback.onCardClosed(false);
    }

    /**
     * Pauses only a timer that has already ticked; stopTimer keeps remainingTime for onResume.
     */
    @Override
    public void onSuspend() {
        if (timerStarted)

            stopTimer();

    }

    /**
     * Restarts from remainingTime. startTimer ignores this call if a timer is still running.
     */
    @Override
    public void onResume() {
        if (timerStarted)
            startTimer(remainingTime);
    }

    @Override
    public void onClose() {
        close();
    }

    @Override
    public AdView.ViewType getViewType() {
        return null;
    }

    /**
     * Position 1 is the start card, and any other position is treated as the end card.
     */
    public CardListener.AdType getAdType() {
        if (currentCard.getCardPosition() == 1) {
            return CardListener.AdType.AD_TYPE_START_CARD;
        } else {
            return CardListener.AdType.AD_TYPE_END_CARD;
        }
    }
}
