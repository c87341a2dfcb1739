/*
 * Acts as the process-wide hub between the app's calls, the cache manager and the app's delegates.
 * init records the activity and credentials and starts a background mediation request, whose
 * result returns on the main thread in mediationLoaded. There the network list is built, and the
 * cache requests queued in pendingCaches are replayed or failed. Caching and showing go through
 * AdCacheManager with the current network list. Every ad event comes back through an ad* callback,
 * which either frees the network slot or funnels into dispatch to reach the delegate matching the
 * config. Out-stream ads are tracked by config while startOutStream runs, and by campaign offer id
 * once their player holds them.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.MoatTrackerManager;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.caching.AdCacheManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.gesture.GestureManager;
import com.tellalin.sdk.mediation.MediationLoader;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.view.fragment.OutStreamAdFragment;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.UrlUtils;
import com.tellalin.sdk.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's state: the app's credentials, the mediated networks and the app's delegates. The
 * networks come from the mediation response, requested once per app id from the server that the
 * system property tellalin.server names; cache requests made before it arrives wait for it.
 */
public class AdManager {

    /**
     * loadMediation reads this property each time and falls back to DEFAULT_SERVER when it is
     * unset.
     */
    public static final String SERVER_PROPERTY = "tellalin.server";
    private static final String DEFAULT_SERVER = "https://sdk.tellalin.com";

    /**
     * Created on first use inside the class-locked getInstance, then kept for the life of the
     * process.
     */
    private static AdManager instance;

    private Context applicationContext;
    private Activity assignedActivity;
    private String applicationId;
    private String securityKey;
    private TellalinAds.ConsentInfo dataAccessConsent = new TellalinAds.ConsentInfo();
    private TellalinAdViewConfig adPlayerViewConfig = new TellalinAdViewConfig();
    private final AdCacheManager adCacheManager = new AdCacheManager();
    /**
     * Null before the first response, after a failed one, and after init switches app id or
     * application; cacheAd then queues and showAd fails.
     */
    private List<AdNetwork> networks;
    /**
     * True from the start of loadMediation until mediationLoaded runs, so cacheAd does not start a
     * second request while one is out.
     */
    private boolean mediationLoading;
    /**
     * Configs that asked to cache before networks existed; mediationLoaded empties it, caching
     * each one or failing it with the request's error.
     */
    private final List<AdConfig> pendingCaches = new ArrayList<AdConfig>();
    private TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate;
    private TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate;
    private final GestureManager gestureManager = new GestureManager();
    private TellalinAds.Banner.BannerAdDelegate bannerAdDelegate;
    /**
     * Keyed by AdConfig, so lookups depend on how AdConfig defines equality; loadBanner adds
     * entries, destroyBanner removes them.
     */
    private final Map<AdConfig, TellalinBannerView> bannerViews = new HashMap<AdConfig, TellalinBannerView>();
    /**
     * Holds a fragment only while startOutStream's call to showAd is running, which is how
     * playOutStream tells an out-stream start from a normal show.
     */
    private final Map<AdConfig, OutStreamAdFragment> outStreamStarts = new HashMap<AdConfig, OutStreamAdFragment>();
    private final Map<AdConfig, TellalinAds.OSAds.OSAdsDelegate> outStreamDelegates = new HashMap<AdConfig, TellalinAds.OSAds.OSAdsDelegate>();
    /**
     * Keyed by campaign offer id, so the campaign-id callbacks can find the player that holds a
     * campaign.
     */
    private final Map<String, OutStreamAdFragment> outStreamAds = new HashMap<String, OutStreamAdFragment>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * A new app id, or a new application, drops the networks, which hold the old ones, and requests
     * the mediation response again.
     */
    public void init(String appId, String secKey, Activity activity) {
        // Compared by reference: any application context other than the stored one, including the
        // first call when none is stored, counts as new.
        boolean newApplication = activity.getApplicationContext() != applicationContext;
        assignedActivity = activity;
        applicationContext = activity.getApplicationContext();
        securityKey = secKey;
        // For example, calling init("a") twice in the same application requests nothing the second
        // time, while a later init("b") clears networks and asks for b's response.
        if (!appId.equals(applicationId) || newApplication) {
            applicationId = appId;
            networks = null;
            // A request made for another application answers to a screen that is gone.
            if (!mediationLoading || newApplication) {
                loadMediation();
            }
        }
    }

    /**
     * Reads the advertising id, then requests the mediation response, in the background.
     */
    private void loadMediation() {
        mediationLoading = true;
        // The app id and context are captured now, so mediationLoaded can tell whether the
        // response still belongs to the current app id.
        final String appId = applicationId;
        final Context context = applicationContext;
        final Store store = Store.getInstance(context);
        // With the property unset, the URL is DEFAULT_SERVER followed by "/mediation/" and the
        // encoded app id.
        final String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/mediation/" + UrlUtils.encode(appId);
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Catches every Throwable, so a missing advertising id is only logged and the
                // request goes on with whatever ad id the store already holds.
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    store.setAdId(info.getId());
                    store.setLimitAdTracking(info.isLimitAdTrackingEnabled());
                } catch (Throwable t) {
                    Logger.printStackTrace("advertising id not available", t);
                }
                // securityKey is read when the background task runs, so an init that changes the
                // key in the meantime affects this request.
                String query = "sec_key=" + UrlUtils.encode(securityKey)
                        + "&uid=" + UrlUtils.encode(store.getThirdPartyUserId())
                        + "&uuid=" + UrlUtils.encode(store.getAppUuid())
                        + "&ad_id=" + UrlUtils.encode(store.getAdId())
                        + "&app_version=" + UrlUtils.encode(DeviceInfo.getAppVersionName(context));
                String error = null;
                List<AdNetworkInfo> infos = null;
                try {
                    String response = new ApiRequest(RequestMethodType.GET, url, "").execute(query, null, store.getHttpTimeout());
                    infos = MediationLoader.parseMediationResponse(context, response);
                } catch (Exception e) {
                    Logger.printStackTrace("mediation request failed", e);
                    error = ErrorCode.ERROR_NETWORK.toString() + e.getMessage();
                }
                final String failure = error;
                final List<AdNetworkInfo> loaded = infos;
                // mediationLoaded, and through it the replayed cache requests, always runs on the
                // main thread.
                ValidationUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mediationLoaded(appId, loaded, failure);
                    }
                }, null);
            }
        });
    }

    private void mediationLoaded(String appId, List<AdNetworkInfo> infos, String error) {
        mediationLoading = false;
        // A stale response is dropped and a new request made for the current id; the pending
        // caches stay queued for that new response.
        if (!appId.equals(applicationId)) {
            loadMediation();
            return;
        }
        // On failure networks stays null, so the next cacheAd call starts a fresh request.
        if (error == null) {
            networks = MediationLoader.createNetworks(applicationContext, infos);
            String gestureArchive = Store.getInstance(applicationContext).getGestureDataZipUrl();
            // The gesture library is fetched only when the stored archive URL starts with "http".
            if (gestureArchive.startsWith("http")) {
                gestureManager.loadGestureLibrary(applicationContext, gestureArchive);
            }
        }
        // The queue is copied and cleared before replaying, so a config queued during the loop
        // lands in the fresh list rather than the one being iterated.
        List<AdConfig> waiting = new ArrayList<AdConfig>(pendingCaches);
        pendingCaches.clear();
        for (AdConfig adConfig : waiting) {
            if (error == null) {
                adCacheManager.cacheAd(adConfig, networks);
            } else {
                // Each waiting config hears the same error.
                adCachingFailed(adConfig, error, null);
            }
        }
    }

    /**
     * Routes a cache request one of three ways, depending on whether init has run and whether the
     * networks have arrived.
     */
    public void cacheAd(AdConfig adConfig) {
        // Before any init there is no context, so the request fails at once with
        // ERROR_SDK_NOT_INITIALISED.
        if (applicationContext == null) {
            adCachingFailed(adConfig, ErrorCode.ERROR_SDK_NOT_INITIALISED.toString(), null);
        } else if (networks != null) {
            adCacheManager.cacheAd(adConfig, networks);
        } else {
            // Queued until the response arrives; a request is started only when none is out, which
            // also retries after an earlier failure.
            pendingCaches.add(adConfig);
            if (!mediationLoading) {
                loadMediation();
            }
        }
    }

    public void showAd(AdConfig adConfig) {
        if (networks == null) {
            // For screen "main" the message is "no ad cached for main".
            adFailedToShow(adConfig, "no ad cached for " + adConfig.screenName, null);
        } else {
            adCacheManager.showAd(adConfig, networks);
        }
    }

    /**
     * A banner is shown in its view as soon as it is cached.
     */
    public void loadBanner(AdConfig adConfig, TellalinBannerView view) {
        // The view is registered before caching starts, so getBannerView returns it for this
        // config by the time caching completes.
        bannerViews.put(adConfig, view);
        cacheAd(adConfig);
    }

    /**
     * Hands the screen's cached video to the out-stream player; false when there was none, which
     * the delegate hears.
     */
    public boolean startOutStream(AdConfig adConfig, OutStreamAdFragment fragment, TellalinAds.OSAds.OSAdsDelegate delegate) {
        // The delegate stays in outStreamDelegates after this call, so dispatch keeps routing this
        // config's show failures to it.
        fragment.setDelegate(delegate);
        outStreamStarts.put(adConfig, fragment);
        outStreamDelegates.put(adConfig, delegate);
        showAd(adConfig);
        // playOutStream finds the fragment only while showAd runs here, because the entry is
        // removed as soon as showAd returns.
        outStreamStarts.remove(adConfig);
        return fragment.getAdCampaign() != null;
    }

    /**
     * True when the ad was an out-stream ad and is now its player's.
     */
    public boolean playOutStream(AdConfig adConfig, AdCampaign campaign, AdNetworkInfo info) {
        // A config not inside startOutStream returns false and changes nothing.
        OutStreamAdFragment fragment = outStreamStarts.get(adConfig);
        if (fragment == null) {
            return false;
        }
        fragment.setAd(campaign, info, adConfig);
        // Registered by offer id so the campaign-id callbacks can reach this player later.
        outStreamAds.put(campaign.getOfferId(), fragment);
        MoatTrackerManager.getInstance().init(applicationContext, campaign, info);
        return true;
    }

    /**
     * A completed out-stream ad has used its campaign, so its slot is freed for the screen's next
     * ad while the finished player stays on screen.
     */
    public void adCompleted(final String campaignId, AdNetworkInfo info, final TellalinAds.OSAds.OSAdsDelegate delegate) {
        // The mapping is kept here, unlike in the campaign-id adFailedToShow, so adClosed and
        // removePlayerContainer can still find this campaign.
        OutStreamAdFragment fragment = outStreamAds.get(campaignId);
        if (fragment != null) {
            adClosed(fragment.getAdConfig(), info);
        }
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is notified on the main thread, and a null delegate is skipped.
                if (delegate != null) {
                    delegate.osAdCompleted(campaignId);
                }
            }
        }, null);
    }

    public void adClosed(final String campaignId, AdNetworkInfo info) {
        final OutStreamAdFragment fragment = outStreamAds.get(campaignId);
        // An unknown campaign id is ignored entirely, and no delegate hears of it.
        if (fragment == null) {
            return;
        }
        adClosed(fragment.getAdConfig(), info);
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is read from the fragment, not passed in.
                if (fragment.delegate != null) {
                    fragment.delegate.osAdClosed(campaignId);
                }
            }
        }, null);
    }

    public void adFailedToShow(final String campaignId, final String message, final TellalinAds.OSAds.OSAdsDelegate delegate,
                               AdNetworkInfo info) {
        // The entry is removed, so a later adClosed by this campaign id is ignored; the delegate
        // is told even when the id was unknown.
        OutStreamAdFragment fragment = outStreamAds.remove(campaignId);
        if (fragment != null) {
            adClosed(fragment.getAdConfig(), info);
        }
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.osAdFailed(campaignId, message);
                }
            }
        }, null);
    }

    public void removePlayerContainer(String campaignId) {
        // Removes the entry and destroys the player on the main thread; an unknown id does
        // nothing.
        final OutStreamAdFragment fragment = outStreamAds.remove(campaignId);
        if (fragment != null) {
            ValidationUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fragment.destroyPlayer();
                }
            }, null);
        }
    }

    public TellalinBannerView getBannerView(AdConfig adConfig) {
        return bannerViews.get(adConfig);
    }

    public void destroyBanner(TellalinBannerView view) {
        view.destroy();
        // Iterates a copy of the keys because removing from the map while iterating its key set
        // would throw ConcurrentModificationException; every config mapped to this exact view is
        // removed and has its slot freed.
        for (AdConfig adConfig : new ArrayList<AdConfig>(bannerViews.keySet())) {
            if (bannerViews.get(adConfig) == view) {
                bannerViews.remove(adConfig);
                adClosed(adConfig, null);
            }
        }
    }

    /**
     * The ad-available tracker goes out before the app hears that the ad is cached. A banner is
     * shown in its view first, then reported loaded.
     */
    public void adCachingCompleted(final AdConfig adConfig, double vc, String cachedVc, AdNetworkInfo info) {
        adCacheManager.isAdCached(adConfig, networks);
        // The banner's showAd is posted to the main thread before dispatch posts the loaded event.
        if (adConfig.adFormat == AdFormat.BANNER.getValue()) {
            ValidationUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    adCacheManager.showAd(adConfig, networks);
                }
            }, null);
        }
        // vc becomes the event value, which video and interstitial delegates receive as the
        // caching amount and banner delegates ignore.
        dispatch(adConfig, "cached", vc, null);
    }

    public void adCachingFailed(AdConfig adConfig, String message, AdNetworkInfo info) {
        // Each event name must match a literal in dispatch exactly, since a name that matches none
        // is dropped without notice; 0 stands in where an event carries no amount.
        dispatch(adConfig, "caching failed", 0, message);
    }

    public void adFailedToShow(AdConfig adConfig, String message, AdNetworkInfo info) {
        dispatch(adConfig, "failed to show", 0, message);
    }

    public void adDisplayed(AdConfig adConfig) {
        dispatch(adConfig, "displayed", 0, null);
    }

    public void adSkipped(AdConfig adConfig) {
        dispatch(adConfig, "skipped", 0, null);
    }

    public void adCompleted(AdConfig adConfig) {
        dispatch(adConfig, "completed", 0, null);
    }

    public void adGratified(AdConfig adConfig, double vc) {
        dispatch(adConfig, "gratified", vc, null);
    }

    public void adDismissed(AdConfig adConfig) {
        // Sent as "closed", which reaches videoAdClosed or interstitialClosed.
        dispatch(adConfig, "closed", 0, null);
    }

    /**
     * Frees the ad's network slot, so the screen can cache its next ad; the activity calls it when
     * the ad is done, and the player earlier when only an end card is left to show.
     */
    public void adClosed(AdConfig adConfig, AdNetworkInfo info) {
        // Only touches the cache manager for this config; the app hears of the close through
        // adDismissed.
        adCacheManager.closeSlot(adConfig);
        adCacheManager.releaseCachingLock(adConfig);
    }

    /**
     * Back in the ad screen goes to the network showing the ad.
     */
    public void onBackPressed() {
        adCacheManager.onBackPressed();
    }

    /**
     * Hands an ad event to the app's delegate for the ad's format, on the main thread.
     */
    private void dispatch(final AdConfig adConfig, final String event, final double value, final String message) {
        // Delegates are looked up when the task runs, so a delegate set after the event was posted
        // but before it runs receives it.
        ValidationUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String screen = adConfig.screenName;
                boolean rewarded = adConfig.isRewarded;
                TellalinAds.OSAds.OSAdsDelegate outStreamDelegate = outStreamDelegates.get(adConfig);
                // An out-stream config gets only "failed to show", with its screen name passed as
                // the id; one with no registered delegate falls through to the format checks.
                if (adConfig.outStreamVideoType != OutStreamVideoType.NONE && outStreamDelegate != null) {
                    if ("failed to show".equals(event)) outStreamDelegate.osAdFailed(screen, message);
                } else if (adConfig.adFormat == AdFormat.VIDEO.getValue() && videoAdDelegate != null) {
                    TellalinAds.VideoAd.VideoAdDelegate delegate = videoAdDelegate;
                    // For example, a rewarded video config for screen "menu" firing "gratified"
                    // with vc 5.0 calls videoAdGratified("menu", true, 5.0).
                    if ("cached".equals(event)) delegate.videoAdCachingCompleted(screen, rewarded, value);
                    else if ("caching failed".equals(event)) delegate.videoAdCachingFailed(screen, rewarded, message);
                    else if ("failed to show".equals(event)) delegate.videoAdFailedToShow(screen, rewarded, message);
                    else if ("displayed".equals(event)) delegate.videoAdDisplayed(screen, rewarded);
                    else if ("skipped".equals(event)) delegate.videoAdSkipped(screen, rewarded);
                    else if ("completed".equals(event)) delegate.videoAdCompleted(screen, rewarded);
                    else if ("gratified".equals(event)) delegate.videoAdGratified(screen, rewarded, value);
                    else if ("closed".equals(event)) delegate.videoAdClosed(screen, rewarded);
                } else if (adConfig.adFormat == AdFormat.BANNER.getValue() && bannerAdDelegate != null) {
                    // Banners hear only caching completion and the two failure events; every other
                    // banner event is dropped.
                    if ("cached".equals(event)) bannerAdDelegate.bannerLoaded(screen);
                    else if ("caching failed".equals(event) || "failed to show".equals(event)) bannerAdDelegate.bannerLoadFailed(screen, message);
                } else if (adConfig.adFormat == AdFormat.INTERSTITIAL.getValue() && interstitialDelegate != null) {
                    TellalinAds.Interstitial.InterstitialDelegate delegate = interstitialDelegate;
                    if ("cached".equals(event)) delegate.interstitialCachingCompleted(screen, rewarded, value);
                    else if ("caching failed".equals(event)) delegate.interstitialCachingFailed(screen, rewarded, message);
                    else if ("failed to show".equals(event)) delegate.interstitialFailedToShow(screen, rewarded, message);
                    else if ("displayed".equals(event)) delegate.interstitialDisplayed(screen, rewarded);
                    else if ("skipped".equals(event)) delegate.interstitialSkipped(screen, rewarded);
                    else if ("completed".equals(event)) delegate.interstitialCompleted(screen, rewarded);
                    else if ("gratified".equals(event)) delegate.interstitialGratified(screen, rewarded, value);
                    else if ("closed".equals(event)) delegate.interstitialClosed(screen, rewarded);
                }
            }
        }, null);
    }

    /**
     * The gesture engine; the gesture archive the mediation response names fills its library.
     */
    public GestureManager getImmersionEngine() {
        // Returns the same GestureManager for the life of the singleton.
        return gestureManager;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Activity getAssignedActivity() {
        return assignedActivity;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public TellalinAds.ConsentInfo getDataAccessConsent() {
        return dataAccessConsent;
    }

    public void setDataAccessConsent(TellalinAds.ConsentInfo dataAccessConsent) {
        this.dataAccessConsent = dataAccessConsent;
    }

    public TellalinAdViewConfig getAdPlayerViewConfig() {
        return adPlayerViewConfig;
    }

    public void setAdPlayerViewConfig(TellalinAdViewConfig adPlayerViewConfig) {
        this.adPlayerViewConfig = adPlayerViewConfig;
    }

    /**
     * Replaces any earlier delegate; passing null makes dispatch drop video events.
     */
    public void setVideoAdDelegate(TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate) {
        this.videoAdDelegate = videoAdDelegate;
    }

    public void setBannerAdDelegate(TellalinAds.Banner.BannerAdDelegate bannerAdDelegate) {
        this.bannerAdDelegate = bannerAdDelegate;
    }

    public void setInterstitialDelegate(TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate) {
        this.interstitialDelegate = interstitialDelegate;
    }
}
