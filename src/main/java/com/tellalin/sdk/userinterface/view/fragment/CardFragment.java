/*
 * Shows one image card, either the start or the end card depending on the "is_card_type_start"
 * argument, by handing the work to an ImageCard controller. The controller builds the layout, and
 * the fragment keeps references to its image, close button and progress bar. Clicks go to the
 * controller. Its callbacks come back through ImageCallback, which toggles the spinner and close
 * button and reports "shown" and "closed" to the TellalinAdActivity, tagged with the matching card
 * type. Pause and resume are forwarded to the controller as well.
 */
package com.tellalin.sdk.userinterface.view.fragment;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.card.CardCallbacks.ImageCallback;
import com.tellalin.sdk.userinterface.card.ImageCard;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;

/**
 * Shows a start or end image card for the ad and reports card actions to the hosting
 * TellalinAdActivity.
 */
public class CardFragment extends Fragment implements View.OnClickListener, ImageCallback {
    /**
     * Created in onCreateView, and every later method dereferences it, so none of them may run
     * before the view has been created.
     */
    private ImageCard cardController;
    private ImageView cardImage;
    private ImageView closeButton;
    private ProgressBar progressBar;
    private boolean isStartCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here. A missing key reads as false, which makes this an
        // end card.
        isStartCard = getArguments().getBoolean("is_card_type_start");
        // The host must be a TellalinAdActivity, because the cast supplies the ad data.
        cardController = new ImageCard(getActivity(), isStartCard, this, ((TellalinAdActivity) getActivity()).getAdCampaign());
        TellalinImageLayout imageLayout = (TellalinImageLayout) cardController.createView();
        cardImage = imageLayout.getTellalinImgViewAd();
        closeButton = imageLayout.getTellalinImgBtnClose();
        progressBar = imageLayout.getTellalinProgressBar();

        return imageLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        // Only the end card resets the activity to an unspecified orientation. A start card keeps
        // whatever orientation the activity already requested.
        if (!isStartCard) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        cardImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        cardController.showImage();
    }

    @Override
    public void onClick(View v) {
        // The image and the close button share this listener, and the controller receives the
        // clicked view to act on.
        cardController.onClick(v);
    }

    @Override
    public void onCardReady() {

    }

    @Override
    public void onCardError() {

    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // The close button is hidden while loading. When loading ends, the image is also made
        // visible, so it appears together with the close button.
        if (loading) {
            closeButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            cardImage.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImageLoaded(Bitmap cardBitmap) {
        cardImage.setImageBitmap(cardBitmap);
    }

    @Override
    public void onCardShown() {
        // getActivity() returns null once the fragment is detached, so a late callback is dropped
        // instead of being cast and reported.
        if (getActivity() == null) {
            return ;
        }
        // The shown card is reported as displayed, for whichever card type this is.
        if (isStartCard) {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_START_CARD);
        }
        else {
            ((TellalinAdActivity)getActivity()).onAdDisplayed(AdType.AD_TYPE_END_CARD);
        }
    }

    @Override
    public void onCardFinished() {

    }

    @Override
    public void onCardClosed(boolean isCurrentCardClick) {
        // Same detach guard as onCardShown. isCurrentCardClick is passed through unchanged with
        // the card type that this fragment was created for.
        if (getActivity() == null) {
            return;
        }
        if (isStartCard) {
            ((TellalinAdActivity)getActivity()).onAdClosed(AdType.AD_TYPE_START_CARD, isCurrentCardClick);
        }
        else {
            ((TellalinAdActivity)getActivity()).onAdClosed(AdType.AD_TYPE_END_CARD, isCurrentCardClick);
        }
    }

    @Override
    public void onCardDismissed() {

    }
    
	/**
	 * Only closes the current card through the controller. Nothing here reloads or re-shows it.
	 */
	public void replay() {

    	cardController.close();

	}
	
    @Override
	public void onPause() {
        super.onPause();
        // The controller is paused and resumed after the framework call, in step with the
        // fragment's own lifecycle.
        cardController.onPause();
    }
    @Override
	public void onResume() {
        super.onResume();
        cardController.onResume();
    }    
}
