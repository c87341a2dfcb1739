package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.listeners.Callbacks;

/**
 * A mediated network. AdCacheManager caches and shows through it, one ad config at a time; a
 * network created by class name needs a public no-argument constructor.
 */
public abstract class AdNetwork {

    protected Context context;
    protected AdNetworkInfo adNetworkInfo;
    private boolean initialised;

    public void initNetwork(Context context, AdNetworkInfo info) {
        this.context = context;
        this.adNetworkInfo = info;
        // Initialised only when both the context and the info are non-null.
        this.initialised = context != null && info != null;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * The network serves the config's format, and rewarded configs only where it serves incentive
     * ads, non-rewarded ones only where it serves non-incentive ads.
     */
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Needs initNetwork with non-null info first. For example, a rewarded video config (format
        // 1) fails on a video network whose is_incent is 0, even if its is_non_incent is 1.
        return adNetworkInfo.getAdFormat() == adConfig.adFormat
                && (adConfig.isRewarded ? adNetworkInfo.getIsIncent() == 1 : adNetworkInfo.getIsNonIncent() == 1);
    }

    public abstract void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double> callback);

    public abstract boolean isAdCached(AdConfig adConfig);

    public abstract boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCaching);

    public abstract double getAdVC(AdConfig adConfig);

    public abstract void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failure);

    public abstract void adClosed(AdConfig adConfig);

    public abstract void notifyCachingTimeout(AdConfig adConfig);

    /**
     * Does nothing by default; unless a network overrides this and passes Back on to
     * TellalinAdActivity, Back on its ad screen has no effect.
     */
    public void onBackPressed() {
    }
}
