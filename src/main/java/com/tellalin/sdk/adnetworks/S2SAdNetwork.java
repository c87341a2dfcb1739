/*
 * Caches and shows ads from a network reached server to server. cacheAd takes a fresh request
 * number for the ad config, fetches a campaign from the network's request URL in a background
 * runnable and, for a video campaign, downloads the video first. Every outcome passes through
 * deliver, which discards it unless that number is still the latest for the config. Accepted
 * campaigns are kept per ad config for isAdCached, getAdVC and showAd until adClosed removes them.
 */
package com.tellalin.sdk.adnetworks;

import android.content.Intent;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.AssetDownloader;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.sdk.utils.FileDeleter;
import com.tellalin.sdk.utils.UrlUtils;
import com.tellalin.sdk.utils.ValidationUtils;
import com.tellalin.util.StringHelper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A network integrated server to server: its ad comes from the request URL the mediation response
 * gives, and a video ad is cached once its video is downloaded into the video folder. A result
 * that arrives after the caching timeout is dropped.
 */
public class S2SAdNetwork extends AdNetwork {

    /**
     * The last accepted campaign per ad config; only deliver writes it and only adClosed removes
     * it.
     */
    private final Map<AdConfig, AdCampaign> campaigns = new ConcurrentHashMap<AdConfig, AdCampaign>();
    /**
     * The latest request number per ad config; a result counts only if it carries the number
     * stored here when it arrives.
     */
    private final Map<AdConfig, Integer> requests = new ConcurrentHashMap<AdConfig, Integer>();

    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double> callback) {
        // Taken before any work, so that a later cacheAd or a caching timeout for the same config
        // can supersede this request.
        final int request = nextRequest(adConfig);
        final AdManager manager = AdManager.getInstance();
        final Store store = Store.getInstance(context);
        // Each text value is URL-encoded; rewarded becomes 1 or 0 and format is the raw int, so a
        // rewarded request carries "&rewarded=1".
        final String query = "app_id=" + UrlUtils.encode(manager.getApplicationId())
                + "&screen=" + UrlUtils.encode(adConfig.screenName)
                + "&rewarded=" + (adConfig.isRewarded ? 1 : 0)
                + "&format=" + adConfig.adFormat
                + "&uid=" + UrlUtils.encode(store.getThirdPartyUserId())
                + "&ad_id=" + UrlUtils.encode(store.getAdId())
                + "&uuid=" + UrlUtils.encode(store.getAppUuid());
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A GET with empty params: execute appends the query after "?" or "&" and
                    // throws IOException on a status of 400 or more, which the catch below turns
                    // into a failure.
                    String body = new ApiRequest(RequestMethodType.GET, adNetworkInfo.getRequestUrl(), "")
                            .execute(query, null, store.getHttpTimeout());
                    JSONObject json = new JSONObject(body);
                    JSONObject campaignJson = json.optJSONObject("campaign");
                    // A fill needs status "1" and a campaign object; anything else fails with the
                    // server's message, which is empty when the response has none.
                    if (!"1".equals(json.optString("status")) || campaignJson == null) {
                        deliver(adConfig, request, null, "no fill: " + json.optString("message"), callback);
                        return;
                    }
                    final AdCampaign campaign = AdCampaign.fromJson(campaignJson);
                    // Without a remote video there is nothing to download, so the campaign is
                    // delivered at once.
                    if (!StringHelper.isNotEmpty(campaign.getRemoteVideoUrl())) {
                        deliver(adConfig, request, campaign, null, callback);
                        return;
                    }
                    // The file name is built from the network name exactly as
                    // verifyCampaignForAdConfig builds it, so the downloaded video is found again
                    // there.
                    new AssetDownloader(context, campaign.getRemoteVideoUrl(), campaign.getVideoFileName(adNetworkInfo.getName()),
                            FileDeleter.getVideoFolder(manager.getApplicationId()), new AssetDownloader.DownloadCallback() {
                        @Override
                        public void onProgress(double progress) {
                        }

                        @Override
                        public void onFailure(Object error) {
                            deliver(adConfig, request, null, "video download failed: " + error, callback);
                        }

                        @Override
                        public void onSuccess(Object path) {
                            deliver(adConfig, request, campaign, null, callback);
                        }
                    }).execute();
                } catch (Exception e) {
                    // Network errors, HTTP errors and malformed JSON all end here and become a
                    // failure through deliver, so the request number check still applies to them.
                    Logger.printStackTrace("ad request failed on " + adNetworkInfo.getName(), e);
                    deliver(adConfig, request, null, "ad request failed: " + e.getMessage(), callback);
                }
            }
        });
    }

    /**
     * Synchronized because the read, increment and put must happen as one step; the concurrent map
     * alone would let two callers receive the same number. The first call for a config returns 1,
     * the next 2.
     */
    private synchronized int nextRequest(AdConfig adConfig) {
        Integer current = requests.get(adConfig);
        int next = current == null ? 1 : current + 1;
        requests.put(adConfig, next);
        return next;
    }

    private void deliver(final AdConfig adConfig, final int request, final AdCampaign campaign, final String error,
                         final Callbacks.WithSuccessAndFailure<Double> callback) {
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Example: cacheAd takes 1, the caching timeout raises the count to 2, and the
                // result carrying 1 is then logged and dropped without any callback.
                if (requests.get(adConfig) != request) {
                    Logger.i("dropping late result of " + adNetworkInfo.getName() + " for " + adConfig.toStringForLog());
                    return;
                }
                if (campaign == null) {
                    callback.onFailure(error);
                } else {
                    // Stored before onSuccess, so the callback already sees the ad as cached.
                    campaigns.put(adConfig, campaign);
                    callback.onSuccess(campaign.getVc());
                }
            }
        }, null);
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        return verifyCampaignForAdConfig(adConfig, false);
    }

    /**
     * A cached campaign is usable while its video, when it has one, is still in the video folder.
     */
    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCaching) {
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign == null) {
            return false;
        }
        if (!StringHelper.isNotEmpty(campaign.getRemoteVideoUrl())) {
            return true;
        }
        String folder = FileDeleter.getVideoFolder(AdManager.getInstance().getApplicationId());
        // The file is checked on every call, so a video deleted from the folder makes the ad count
        // as uncached again.
        return new File(folder, campaign.getVideoFileName(adNetworkInfo.getName())).exists();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        AdCampaign campaign = campaigns.get(adConfig);
        return campaign == null ? 0 : campaign.getVc();
    }

    /**
     * Hands an out-stream ad to its player and shows a banner in the view the app gave for it; any
     * other ad is shown in the ad activity, started with the campaign, the ad config and this
     * network's info.
     */
    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failure) {
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign == null || !verifyCampaignForAdConfig(adConfig, false)) {
            failure.onFailure("no ad cached on " + adNetworkInfo.getName());
            return;
        }
        if (adConfig.outStreamVideoType != OutStreamVideoType.NONE
                && AdManager.getInstance().playOutStream(adConfig, campaign, adNetworkInfo)) {
            return;
        }
        TellalinBannerView bannerView = AdManager.getInstance().getBannerView(adConfig);
        // A banner config with no banner view registered also falls through to the activity.
        if (adConfig.adFormat == AdFormat.BANNER.getValue() && bannerView != null) {
            bannerView.showAd(campaign);
            return;
        }
        Intent intent = new Intent(context, TellalinAdActivity.class);
        intent.putExtra(TellalinAdActivity.EXTRA_CAMPAIGN, campaign);
        intent.putExtra(TellalinAdActivity.EXTRA_SCREEN, adConfig.screenName);
        intent.putExtra(TellalinAdActivity.EXTRA_REWARDED, adConfig.isRewarded);
        intent.putExtra(TellalinAdActivity.EXTRA_FORMAT, adConfig.adFormat);
        intent.putExtra(TellalinAdActivity.EXTRA_NETWORK, adNetworkInfo);
        // Lets the activity start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        // A campaign serves once: after closing, the config needs a new cacheAd before isAdCached
        // is true again.
        campaigns.remove(adConfig);
    }

    /**
     * Back in the ad activity goes to the ad it shows.
     */
    @Override
    public void onBackPressed() {
        TellalinAdActivity.onNetworkBackPressed();
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only advances the request number; a campaign that was already delivered stays cached.
        nextRequest(adConfig);
    }
}
