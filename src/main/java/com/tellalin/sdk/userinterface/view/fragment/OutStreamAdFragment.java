/*
 * Base for the out-stream video ad fragments. It holds the player layout, delegate and start flag
 * that the list, view-group and web-view subclasses fill in, and it turns the player's lifecycle
 * callbacks into AdManager reports. Completion, close and failure from the base video fragment are
 * routed into switches on AdType that act only for AD_TYPE_TELLALIN, releasing the player
 * controller before notifying AdManager. tryPlay and tryPause toggle playback from outside, and
 * isMostlyVisible compares the layout's full size with its visible rectangle.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.card.OutStreamListener;

public class OutStreamAdFragment extends BaseVideoFragment implements OutStreamListener.Callback {

    /**
     * Created by subclasses and null until then, which tryPlay, tryPause, isMostlyVisible and
     * destroyPlayer check.
     */
    public TellalinOutStreamAdPlayerLayout playerLayout;
    public TellalinAds.OSAds.OSAdsDelegate delegate;
    /**
     * Set once playback has started, so later plays resume instead of starting again.
     */
    public boolean hasStarted = false;

    public void setDelegate(TellalinAds.OSAds.OSAdsDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only AD_TYPE_TELLALIN acts here. The play image state is set to 3, the controls are hidden
     * by tag and the screen turns gray before the controller is released. The delegate passed to
     * AdManager is whatever setDelegate last stored, possibly null.
     */
    public void onTellalinAdCompleted(AdType adType) {
        switch (adType) {
            case AD_TYPE_TELLALIN:
                playerController.setPlayImageState(3);
                setViewVisibility("tellalin_tag_clickthrough_button", View.GONE);
                setViewVisibility("tellalin_tag_branding_button", View.GONE);
                setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                setViewVisibility("tellalin_tag_video_progress_bar", View.GONE);
                setViewVisibility("tellalin_tag_mute_button", View.GONE);
                setViewVisibility("tellalin_tag_tv_total_duration", View.GONE);
                if (playerView != null) {
                    playerView.getScreenLayout().setBackgroundColor(Color.GRAY);
                }
                playerController.release();
                AdManager.getInstance().adCompleted(campaignId, this.adNetworkInfo, delegate);
                break;
            default:
                break;
        }
    }

    /**
     * The timer is stopped and the controller released before reporting. AdManager hears of the
     * close only when campaignId is set, and then that campaign's player container is removed as
     * well. isGratify is not used in this method.
     */
    public void onTellalinAdClosed(AdType adType, boolean isGratify) {

        switch (adType) {
            case AD_TYPE_TELLALIN:

                Logger.d("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
                playerController.stopTimer();
                playerController.setPlayImageState(3);

                playerController.release();

                if (campaignId != null) {
                    AdManager.getInstance().adClosed(campaignId, adNetworkInfo);
                    AdManager.getInstance().removePlayerContainer(campaignId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdClosed(boolean isGratify) {
        super.onAdClosed(isGratify);
        // Runs after the base class's close handling.
        onTellalinAdClosed(AdType.AD_TYPE_TELLALIN, isGratify);
    }

    /**
     * Failure releases the controller, reports it with a fixed message, then tears the player down
     * through destroyPlayer, which a subclass may extend.
     */
    public void onTellalinAdFailed(AdType adType) {
        switch (adType) {
            case AD_TYPE_TELLALIN:
                playerController.release();
                AdManager.getInstance().adFailedToShow(campaignId, "Failed to play ad", delegate,
                        adNetworkInfo);
                destroyPlayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        // Display, skip and reward aren't expected for out-stream ads, so each of them only logs
        // an error after the base handling.
        Logger.e("Check outstream display should not be done");
    }

    @Override
    public void onAdSkipped() {
        super.onAdSkipped();
        Logger.e("Check outstream skip should not be done");
    }

    @Override
    public void onAdFailed() {
        super.onAdFailed();
        onTellalinAdFailed(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdCompleted() {
        super.onAdCompleted();
        onTellalinAdCompleted(AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdRewarded() {
        super.onAdRewarded();
        Logger.e("Check outstream gratify should not be done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerView != null)
            playerView.setVisibility(View.GONE);
    }

    /**
     * Acts only when the layout and controller exist, nothing is playing and the play button is
     * not in state 3. It sets the button to state 1, then resumes if playback has begun before, or
     * otherwise starts it for the first time.
     */
    public void tryPlay() {
        if (playerLayout != null && !isPlaying() && playerController != null &&
                3 != playerView.getOSPlayButton().getState()) {

            playerView.getOSPlayButton().setState(1);

            if (hasStarted) {
                playerController.resumePlayer();
            } else {
                hasStarted = true;
                startPlayback();
            }
        }
    }

    public void tryPause() {
        // Mirror of tryPlay: only while playing, and not in button state 3, it sets the button to
        // state 2 and pauses.
        if (playerLayout != null && isPlaying() && playerController != null &&
                3 != playerView.getOSPlayButton().getState()) {
            playerView.getOSPlayButton().setState(2);
            pausePlayback();
        }
    }

    /**
     * Method to determine if the playerLayout is mostly visible on device
     *
     * @return true if the playerLayout is mostly visible on the screen else false
     */
    public boolean isMostlyVisible() {
        // Divides the layout's full size by its visible rectangle, and ratios up to 1.5 pass,
        // meaning at least two thirds of each side is visible. Example: 300 pixels tall with 200
        // visible gives 1.5 and passes, while 150 visible gives 2.0 and fails. It returns false
        // when the layout is null or wholly off screen.
        Rect scrollBounds = new Rect();
        if (playerLayout != null && playerLayout.getGlobalVisibleRect(scrollBounds)) {
            float heightRatio = (float) playerLayout.getHeight() / scrollBounds.height();
            float widthRatio = (float) playerLayout.getWidth() / scrollBounds.width();
            return heightRatio <= 1.5 && widthRatio <= 1.5;
        }
        return false;
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    public void destroyPlayer() {
        // Does nothing if the layout hasn't been created.
        if (playerLayout != null) {
            playerLayout.destroyPlayer();
        }
    }
}
