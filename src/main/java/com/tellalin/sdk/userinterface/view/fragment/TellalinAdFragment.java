/*
 * Reads two booleans from its arguments in onCreateView to choose the controller. The same two
 * flags later decide which AdType goes with each callback sent back to the activity. The
 * controller is created in onCreateView and used by every later method, so clearAd, onBackPressed
 * and the lifecycle hooks need the view to exist first. Pause and resume are forwarded only to
 * CardController instances.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.card.AdController;
import com.tellalin.sdk.userinterface.card.AdListener;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.card.CardController;
import com.tellalin.sdk.userinterface.card.MraidCardController;

/**
 * Hosts a card or MRAID ad inside a TellalinAdActivity and forwards the controller's callbacks to
 * that activity, tagged with the ad type.
 */
public class TellalinAdFragment extends Fragment implements AdListener {

    /**
     * Read from is_card_type_start; it matters only when mraidCard is true.
     */
    private boolean startCard;
    /**
     * Read from is_mraid_ad_type_card; true builds a CardController, false a MraidCardController.
     */
    private boolean mraidCard;
    private AdController adController;

    public void clearAd() {
        // adController is null until onCreateView has run.
        adController.clear();
    }

    /**
     * Back closes the card or ad as its page's close request does.
     */
    public void onBackPressed() {
        adController.handleRequest("mraid://close");
    }

    @Override
    public void onAdClosed(boolean isGratify) {
        if (getActivity() == null) {
            return;
        }

        // The flag mraidCard selects the start or end card type, and its absence selects
        // AD_TYPE_TELLALIN, matching how onCreateView picks the controller.
        if (mraidCard) {
            if (startCard) {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_START_CARD, isGratify);
            } else {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_END_CARD, isGratify);
            }
        } else {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, isGratify);
        }
    }

    @Override
    public void onAdDisplayed() {
        // Display of the ad is reported to the activity as onAdCompleted, using the same type
        // choice as onAdClosed.
        if (getActivity() == null) {
            return;
        }

        if (mraidCard) {
            if (startCard) {
                ((TellalinAdActivity) getActivity()).onAdCompleted(AdType.AD_TYPE_START_CARD);
            } else {
                ((TellalinAdActivity) getActivity()).onAdCompleted(AdType.AD_TYPE_END_CARD);
            }
        } else {
            ((TellalinAdActivity) getActivity()).onAdCompleted(AdType.AD_TYPE_TELLALIN);
        }
    }

    /**
     * Skip, failure and completion from the controller are not forwarded to the activity.
     */
    @Override
    public void onAdSkipped() {
    }

    @Override
    public void onAdFailed() {

    }

    @Override
    public void onAdCompleted() {
    }

    @Override
    public void onAdRewarded() {
        if (getActivity() == null) {
            return;
        }
        // A reward is forwarded only from a MraidCardController, which onCreateView builds when
        // mraidCard is false, and it is always tagged AD_TYPE_TELLALIN.
        if (adController instanceof MraidCardController) {
            ((TellalinAdActivity) getActivity()).onAdRewarded(AdType.AD_TYPE_TELLALIN);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        // Missing keys read as false, which selects the MraidCardController path; getArguments
        // must not be null here.
        startCard = args.getBoolean("is_card_type_start");
        mraidCard = args.getBoolean("is_mraid_ad_type_card");
        if (mraidCard) {
            // The value 1 is passed for a start card and 2 otherwise. The host activity must be a
            // TellalinAdActivity or this cast throws.
            adController = startCard ?
                    new CardController(activity, 1, this, ((TellalinAdActivity) activity).getAdCampaign()) :
                    new CardController(activity, 2, this, ((TellalinAdActivity) activity).getAdCampaign());
        } else {
            adController = new MraidCardController(activity, this, ((TellalinAdActivity) activity).getAdCampaign());
        }
        return adController.createView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume reach only a CardController; a MraidCardController gets neither.
        if (adController instanceof CardController) {
            adController.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adController instanceof CardController)
            adController.resume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        // For an end card (mraidCard set, startCard clear), any fixed orientation on the activity
        // is released before the controller's onViewReady runs.
        if (mraidCard && !startCard) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        adController.onViewReady();
    }
}
