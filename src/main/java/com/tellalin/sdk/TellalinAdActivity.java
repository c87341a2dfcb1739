package com.tellalin.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * The full-screen ad a network starts with its campaign, the ad config and the network's info.
 */
public class TellalinAdActivity extends Activity {

    public static final String EXTRA_CAMPAIGN = "tellalin_campaign";
    public static final String EXTRA_SCREEN = "tellalin_screen";
    public static final String EXTRA_REWARDED = "tellalin_rewarded";
    public static final String EXTRA_FORMAT = "tellalin_format";
    public static final String EXTRA_NETWORK = "tellalin_network";

    private AdCampaign adCampaign;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adCampaign = (AdCampaign) getIntent().getSerializableExtra(EXTRA_CAMPAIGN);
        adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra(EXTRA_NETWORK);
        adConfig = new AdConfig(getIntent().getStringExtra(EXTRA_SCREEN), getIntent().getBooleanExtra(EXTRA_REWARDED, false),
                getIntent().getIntExtra(EXTRA_FORMAT, 0));
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }
}
