package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.immersion.ImmersionHelper;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.card.CardListener.AdType;
import com.tellalin.sdk.userinterface.view.fragment.BaseVideoFragment;
import com.tellalin.sdk.userinterface.view.fragment.CardFragment;

/**
 * The full-screen ad a network starts with its campaign, the ad config and the network's info. It
 * shows the start image card when the campaign has one, then the ad, then the end image card, and
 * tells the app through AdManager what the user saw.
 */
public class TellalinAdActivity extends Activity {

    public static final String EXTRA_CAMPAIGN = "tellalin_campaign";
    public static final String EXTRA_SCREEN = "tellalin_screen";
    public static final String EXTRA_REWARDED = "tellalin_rewarded";
    public static final String EXTRA_FORMAT = "tellalin_format";
    public static final String EXTRA_NETWORK = "tellalin_network";

    private static final int IMAGE_CARD = 1;

    private AdCampaign adCampaign;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    private FrameLayout container;
    private boolean completed;
    private boolean failed;
    private boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adCampaign = (AdCampaign) getIntent().getSerializableExtra(EXTRA_CAMPAIGN);
        adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra(EXTRA_NETWORK);
        adConfig = new AdConfig(getIntent().getStringExtra(EXTRA_SCREEN), getIntent().getBooleanExtra(EXTRA_REWARDED, false),
                getIntent().getIntExtra(EXTRA_FORMAT, 0));
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        ImmersionHelper.listener = new ImmersionHelper();
        MoatTrackerManager.getInstance().init(this, adCampaign, adNetworkInfo);
        if (hasImageCard(1)) {
            showCard(true);
        } else {
            show(new BaseVideoFragment());
        }
    }

    private boolean hasImageCard(int position) {
        return adCampaign.getCard(position) != null && adCampaign.getCard(position).getCardType() == IMAGE_CARD;
    }

    private void showCard(boolean startCard) {
        Fragment card = new CardFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_card_type_start", startCard);
        card.setArguments(arguments);
        show(card);
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
    }

    /**
     * Frees the network slot, tells the app the ad is closed, and ends the activity; only once.
     */
    private void finishAd() {
        if (finishing) {
            return;
        }
        finishing = true;
        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        AdManager.getInstance().adDismissed(adConfig);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ImmersionHelper.listener != null) {
            ImmersionHelper.listener.stop();
            ImmersionHelper.listener = null;
        }
    }

    public void onAdDisplayed(AdType adType) {
        Logger.i("displayed " + adType);
        if (adType == AdType.AD_TYPE_TELLALIN) {
            AdManager.getInstance().adDisplayed(adConfig);
        }
    }

    public void onAdSkipped(AdType adType) {
        AdManager.getInstance().adSkipped(adConfig);
    }

    public void onAdCompleted(AdType adType) {
        completed = true;
        AdManager.getInstance().adCompleted(adConfig);
    }

    public void onAdRewarded(AdType adType) {
        AdManager.getInstance().adGratified(adConfig, adCampaign.getVc());
    }

    public void onAdFailed(AdType adType) {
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
            show(new BaseVideoFragment());
        } else if (adType == AdType.AD_TYPE_TELLALIN) {
            if (!completed && !failed) {
                onAdSkipped(adType);
            }
            if (!failed && hasImageCard(2)) {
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
