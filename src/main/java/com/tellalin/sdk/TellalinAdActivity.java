package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.immersion.ImmersionHelper;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.view.fragment.BaseVideoFragment;
import com.tellalin.sdk.userinterface.view.fragment.CardFragment;
import com.tellalin.sdk.userinterface.view.fragment.TellalinAdFragment;
import com.tellalin.sdk.userinterface.view.fragment.VideoAdFragment;
import com.tellalin.sdk.userinterface.view.fragment.VpaidFragment;
import com.tellalin.sdk.userinterface.view.fragment.VrVideoFragment;

/**
 * The full-screen ad a network starts with its campaign, the ad config and the network's info. It
 * shows the start card when the campaign has one, then the ad, then the end card, and tells the
 * app through AdManager what the user saw. A card of type 1 is an image, of type 2 an HTML page.
 * The ad is an HTML (MRAID) page for the interstitial format; for a video it is played by the IMA
 * web player when the campaign's creative_type is "vast", as a VPAID creative when it is "vpaid",
 * in the 360° player when the campaign is 360, and in the video player otherwise.
 */
public class TellalinAdActivity extends Activity {

    public static final String EXTRA_CAMPAIGN = "tellalin_campaign";
    public static final String EXTRA_SCREEN = "tellalin_screen";
    public static final String EXTRA_REWARDED = "tellalin_rewarded";
    public static final String EXTRA_FORMAT = "tellalin_format";
    public static final String EXTRA_NETWORK = "tellalin_network";

    private static final int IMAGE_CARD = 1;

    // the ad screen on show, to which the showing network hands Back
    private static TellalinAdActivity showing;

    private AdCampaign adCampaign;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    private FrameLayout container;
    private boolean displayed;
    private boolean completed;
    private boolean skipped;
    private boolean backPressed;
    private boolean endCard;
    private boolean failed;
    private boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The campaign extra must be present; getCard is called on it without a null check below.
        adCampaign = (AdCampaign) getIntent().getSerializableExtra(EXTRA_CAMPAIGN);
        adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra(EXTRA_NETWORK);
        // A missing format extra gives 0, which matches no AdFormat, so showAd falls through to
        // the video players.
        adConfig = new AdConfig(getIntent().getStringExtra(EXTRA_SCREEN), getIntent().getBooleanExtra(EXTRA_REWARDED, false),
                getIntent().getIntExtra(EXTRA_FORMAT, 0));
        container = new FrameLayout(this);
        // The fragment transactions address the container by this id.
        container.setId(View.generateViewId());
        setContentView(container);
        // The newest ad screen takes over Back hand-off from any earlier one.
        showing = this;
        // A new listener replaces any earlier one; onDestroy stops and clears it.
        ImmersionHelper.listener = new ImmersionHelper();
        MoatTrackerManager.getInstance().init(this, adCampaign, adNetworkInfo);
        if (adCampaign.getCard(1) != null) {
            showCard(true);
        } else {
            showAd();
        }
    }

    private void showCard(boolean startCard) {
        endCard = !startCard;
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_card_type_start", startCard);
        arguments.putBoolean("is_mraid_ad_type_card", true);
        // Card 1 is the start card and card 2 the end card. The card's type picks the fragment: 1
        // gives the image fragment, anything else the HTML one.
        Fragment card = adCampaign.getCard(startCard ? 1 : 2).getCardType() == IMAGE_CARD ? new CardFragment()
                : new TellalinAdFragment();
        card.setArguments(arguments);
        show(card);
    }

    private void showAd() {
        Fragment fragment;
        if (adConfig.adFormat == AdFormat.INTERSTITIAL.getValue()) {
            fragment = new TellalinAdFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("is_mraid_ad_type_card", false);
            fragment.setArguments(arguments);
            // An HTML ad counts as displayed once shown; video fragments report display through
            // the callbacks below.
            onAdDisplayed(AdType.AD_TYPE_TELLALIN);
        } else if ("vast".equals(adCampaign.getCreativeType())) {
            fragment = new VideoAdFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("AD_CAMPAIGN", adCampaign);
            arguments.putSerializable("AD_CONFIG", adConfig);
            arguments.putSerializable("AD_NETWORK_INFO", adNetworkInfo);
            fragment.setArguments(arguments);
        } else if ("vpaid".equals(adCampaign.getCreativeType())) {
            fragment = new VpaidFragment();
        } else if (adCampaign.is360()) {
            fragment = new VrVideoFragment();
        } else {
            fragment = new BaseVideoFragment();
        }
        show(fragment);
    }

    private void show(Fragment fragment) {
        // State loss allowed because the card and ad changes are driven by ad callbacks that can
        // arrive after the activity saved its state, where a plain commit throws.
        getFragmentManager().beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
    }

    /**
     * Frees the network slot, tells the app the ad is closed, and ends the activity; only once.
     */
    private void finishAd() {
        // The failure and close paths can both arrive here; the slot is freed and the app hears
        // closed only once.
        if (finishing) {
            return;
        }
        finishing = true;
        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        AdManager.getInstance().adDismissed(adConfig);
        finish();
    }

    /**
     * Back goes through AdManager to the network showing the ad, which hands it back here; the end
     * card, shown when the network's ad is over and its slot may be freed, takes it directly. The
     * mediation config's back_disable_flag 1 turns Back off.
     */
    @Override
    public void onBackPressed() {
        if (Store.getInstance(this).getBackDisableFlag() == 1) {
            return;
        }
        if (endCard) {
            takeBack();
            return;
        }
        // True only during the synchronous call below, so a network passing Back on at any other
        // time is ignored.
        backPressed = true;
        AdManager.getInstance().onBackPressed();
        backPressed = false;
    }

    /**
     * The showing network hands Back on here, once for each of its slots; the ad takes it once a
     * press.
     */
    public static void onNetworkBackPressed() {
        // Ignores Back passed on by a network when no ad screen is showing or no press is under
        // way.
        if (showing == null || !showing.backPressed) {
            return;
        }
        // Cleared before acting, so a network with several slots passing Back more than once
        // triggers only one takeBack per press.
        showing.backPressed = false;
        showing.takeBack();
    }

    /**
     * The player takes Back as its skip control, a card or an HTML ad as its close.
     */
    private void takeBack() {
        Fragment fragment = getFragmentManager().findFragmentById(container.getId());
        if (fragment instanceof BaseVideoFragment) {
            ((BaseVideoFragment) fragment).onBackPressed();
        } else if (fragment instanceof CardFragment) {
            ((CardFragment) fragment).replay();
        } else if (fragment instanceof TellalinAdFragment) {
            ((TellalinAdFragment) fragment).onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer ad screen may already have replaced this one and must stay registered.
        if (showing == this) {
            showing = null;
        }
        if (ImmersionHelper.listener != null) {
            ImmersionHelper.listener.stop();
            ImmersionHelper.listener = null;
        }
    }

    public void onAdDisplayed(AdType adType) {
        Logger.i("displayed " + adType);
        // Cards also report display; only the ad itself reaches the app, once.
        if (adType == AdType.AD_TYPE_TELLALIN && !displayed) {
            displayed = true;
            AdManager.getInstance().adDisplayed(adConfig);
        }
    }

    public void onAdStarted(AdType adType) {
        onAdDisplayed(adType);
    }

    public void onAdInteraction(AdType adType) {
        Logger.i("the user interacted with " + adType);
    }

    public void onAdSkipped(AdType adType) {
        if (!skipped) {
            skipped = true;
            AdManager.getInstance().adSkipped(adConfig);
        }
    }

    /**
     * Only the ad itself completes; a card reports here that it is on screen.
     */
    public void onAdCompleted(AdType adType) {
        // A second completion report is ignored, and a card's report never counts.
        if (adType != AdType.AD_TYPE_TELLALIN || completed) {
            return;
        }
        // The ad is reported displayed before it is reported completed, since some players may not
        // report display.
        onAdDisplayed(adType);
        completed = true;
        AdManager.getInstance().adCompleted(adConfig);
    }

    /**
     * A VPAID ad ends when it stops, whether or not the user opened its link; unless it was skipped
     * it completed, and a rewarded one earns its reward.
     */
    public void onAdCompleted(AdType adType, boolean linkOpen) {
        if (!skipped) {
            onAdCompleted(adType);
            if (adConfig.isRewarded) {
                // Rewards use the campaign's virtual-currency value.
                onAdRewarded(adType);
            }
        }
        onAdClosed(adType, false);
    }

    public void onAdRewarded(AdType adType) {
        AdManager.getInstance().adGratified(adConfig, adCampaign.getVc());
    }

    public void onAdFailed(AdType adType) {
        // Set before finishing so onAdClosed does not turn the failure into a skip or show the end
        // card. The app hears failed, then closed.
        failed = true;
        AdManager.getInstance().adFailedToShow(adConfig, "the ad failed to play", adNetworkInfo);
        finishAd();
    }

    /**
     * The start card leads to the ad, and the ad to the end card when there is one. An ad closed
     * before it completed was skipped.
     */
    public void onAdClosed(AdType adType, boolean isGratify) {
        if (adType == AdType.AD_TYPE_START_CARD) {
            showAd();
        } else if (adType == AdType.AD_TYPE_TELLALIN) {
            // An ad closed before it completed counts as skipped, but a failed one does not.
            if (!completed && !failed) {
                onAdSkipped(adType);
            }
            // A failed ad goes straight to finishing and never shows the end card.
            if (!failed && adCampaign.getCard(2) != null) {
                showCard(false);
            } else {
                finishAd();
            }
        } else {
            finishAd();
        }
    }

    public Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }
}
