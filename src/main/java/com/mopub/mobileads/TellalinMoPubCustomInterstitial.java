/*
 * Adapts Tellalin full-screen ads to MoPub's custom interstitial interface with a two-step load.
 * loadInterstitial validates the extras, configures the Tellalin SDK, registers this object as
 * both interstitial and video delegate, passes consent and starts caching a non-rewarded video. A
 * cached video sets isAdAvailable to 1 and reports loaded. A video caching failure starts caching
 * an interstitial instead, which then sets 2 or reports no fill. showInterstitial shows the video
 * when the state is 1 and the interstitial otherwise, and the display, failure and close callbacks
 * of either format go to the stored MoPub listener.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.MoPub;
import com.tellalin.TellalinAds;

import java.util.Map;

/**
 * MoPub interstitial adapter that tries a Tellalin non-rewarded video first and falls back to a Tellalin
 * interstitial when video caching fails.
 */
public class TellalinMoPubCustomInterstitial extends CustomEventInterstitial implements
        TellalinAds.Interstitial.InterstitialDelegate, TellalinAds.VideoAd.VideoAdDelegate {

    private final String TAG = "TellalinMoPubWrapperInter";

    /**
     * Stored by loadInterstitial; the callbacks call it without a null check, so they depend on a
     * load having run first.
     */
    private CustomEventInterstitialListener     customEventInterstitialListener = null;
    /**
     * Kept across loads: a later load whose extras lack TELLALIN_SCREEN_NAME reuses the previous
     * screen name rather than Default.
     */
    private String     screenName = "Default";
    /**
     * Starts true and is only updated from TELLALIN_DEBUG partway through loadInterstitial, so on
     * a first load the invalid-details message is logged whatever the extras say.
     */
    private boolean    isDebug = true;
    /**
     * Set by the caching callbacks and read by showInterstitial to choose which Tellalin format to
     * show.
     */
    private int        isAdAvailable = 0 ; // 0 -> not available, 1 -> showVideoAd, 2-> showInterstitial

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // A null context and missing credentials are reported to MoPub.
        if (context == null) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            return;
        }

        String appId="";
        String securityKey="";
        if (extrasAreValid(serverExtras)) {
            appId = serverExtras.get("TELLALIN_APP_ID");
            securityKey = serverExtras.get("TELLALIN_SEC_KEY");
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(securityKey)) {
            if (isDebug) Log.e(TAG,"Invalid details. Abort request");
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        appId = appId.trim();
        securityKey = securityKey.trim();

        String userId = "";

        if(serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID")){
            userId = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");
        }

        if(TextUtils.isEmpty(userId)){
            userId = "12345";
        }

        userId = userId.trim();

        String debug = "";

        if(serverExtras.containsKey("TELLALIN_DEBUG")){
            debug = serverExtras.get("TELLALIN_DEBUG");
        }

        if(TextUtils.isEmpty(debug)){
            debug = "true";
        }

        debug = debug.trim();

        isDebug = debug.equalsIgnoreCase("true");

        if(serverExtras.containsKey("TELLALIN_SCREEN_NAME")){
            screenName = serverExtras.get("TELLALIN_SCREEN_NAME");
        }

        if(TextUtils.isEmpty(screenName)){
            screenName = "Default";
        }

        if (isDebug) {
            Log.i(TAG, "loadInterstitial ");
        }

        this.customEventInterstitialListener = customEventInterstitialListener;
        // A non-Activity context throws ClassCastException in this cast.
        TellalinAds.setTellalinConfig(appId, securityKey, (Activity)context);
        TellalinAds.setThirdPartyUserId(userId);
        TellalinAds.Debugging.shouldDebug(context,isDebug);
        // Both delegates are set because the load may finish through either the video callbacks or
        // the interstitial callbacks.
        TellalinAds.Interstitial.setDelegate(this);
        TellalinAds.VideoAd.setDelegate(this);

        // set gdpr data
        if (MoPub.getPersonalInformationManager() != null) {
            TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();
            consentInfo.setGDPRApplicable(MoPub.getPersonalInformationManager().gdprApplies());
            consentInfo.setGDPRConsentAvailable(MoPub.canCollectPersonalInformation());
            TellalinAds.setDataAccessConsent(consentInfo);
        }

        // Only the video is cached here; the interstitial is cached from videoAdCachingFailed.
        TellalinAds.VideoAd.cacheNonRewarded(screenName);
    }

    /**
     * Checks key presence only; empty or null values are rejected by the isEmpty test in
     * loadInterstitial.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        return serverExtras.containsKey("TELLALIN_APP_ID") && serverExtras.containsKey("TELLALIN_SEC_KEY");
    }

    @Override
    protected void onInvalidate() {

    }

    @Override
    protected void showInterstitial() {
        if (isDebug) {
            Log.i(TAG, "showInterstitial ");
        }

        // set gdpr data
        if (MoPub.getPersonalInformationManager() != null) {
            // Consent is read again at show time, so the ad shown gets MoPub's current state
            // rather than the state from load.
            TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();
            consentInfo.setGDPRApplicable(MoPub.getPersonalInformationManager().gdprApplies());
            consentInfo.setGDPRConsentAvailable(MoPub.canCollectPersonalInformation());
            TellalinAds.setDataAccessConsent(consentInfo);
        }

        TellalinAds.VideoAd.setDelegate(this);

        // Any state other than 1 shows the interstitial, including 0, when neither format is
        // cached.
        if (isAdAvailable == 1){
            TellalinAds.VideoAd.showNonRewarded(screenName);
        }else {
            TellalinAds.Interstitial.showNonRewarded(screenName);
        }
    }

    @Override
    public void interstitialCachingCompleted(String zoneId, boolean adEnabled, double adPriority) {
        if (isDebug) {
            Log.i(TAG, "interstitial cached ");
        }

        // State 2 means the interstitial fallback is ready.
        isAdAvailable = 2;

        customEventInterstitialListener.onInterstitialLoaded();
    }


    @Override
    public void interstitialCachingFailed(String zoneId, boolean adEnabled, String error) {
        if (isDebug) {
            Log.i(TAG, "Interstitial caching failed "+error);
        }

        // Interstitial caching is only started after the video failed, so the load ends here with
        // no fill.
        isAdAvailable = 0;
        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void interstitialDisplayed(String zoneId, boolean adEnabled) {
        if (isDebug) {
            Log.i(TAG, "Interstitial displayed");
        }
        customEventInterstitialListener.onInterstitialShown();
    }

    @Override
    public void interstitialFailedToShow(String zoneId, boolean adEnabled, String error) {
        if (isDebug) {
            Log.i(TAG, "Interstitial failed to show "+error);
        }

        // A failure to show sets the state back to 0 and is reported to MoPub.
        isAdAvailable = 0;
        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void interstitialClosed(String zoneId, boolean adEnabled) {
        if (isDebug) {
            Log.i(TAG, "Interstitial closed");
        }

        // Closing either format resets the state, so a later show without a new load takes the
        // interstitial path.
        isAdAvailable = 0;
        customEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public void interstitialSkipped(String zoneId, boolean adEnabled) {
        if (isDebug) {
            Log.i(TAG, "Interstitial skipped");
        }
        // A skip resets the state but sends nothing to MoPub.
        isAdAvailable = 0;
    }

    @Override
    public void interstitialCompleted(String zoneId, boolean adEnabled) {
        if (isDebug) {
            Log.i(TAG, "Interstitial completed");
        }
    }

    @Override
    public void interstitialGratified(String zoneId, boolean adEnabled, double adPriority) {

    }

    @Override
    public void videoAdCachingCompleted(String zoneId, boolean isIncentive, double adPriority) {
        if (isDebug) {
            Log.i(TAG, "Video caching completed");
        }

        // State 1 makes showInterstitial use the video.
        isAdAvailable = 1;
        customEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void videoAdCachingFailed(String zoneId, boolean isIncentive, String error) {
        if (isDebug) {
            Log.i(TAG, "Video caching failed "+error);
        }

        // Falls back by caching an interstitial under the zone id from this callback; MoPub hears
        // nothing until the interstitial caching callbacks run.
        TellalinAds.Interstitial.cacheNonRewarded(zoneId);
    }

    @Override
    public void videoAdDisplayed(String zoneId, boolean isIncentive) {
        if (isDebug) {
            Log.i(TAG, "Video displayed");
        }

        customEventInterstitialListener.onInterstitialShown();
    }

    @Override
    public void videoAdFailedToShow(String zoneId, boolean isIncentive, String error) {
        if (isDebug) {
            Log.i(TAG, "Video failed to show "+error);
        }

        // A video that fails to show is reported as VIDEO_PLAYBACK_ERROR, while the interstitial
        // path reports INTERNAL_ERROR.
        isAdAvailable = 0;
        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void videoAdClosed(String zoneId, boolean isIncentive) {
        if (isDebug) {
            Log.i(TAG, "Video closed");
        }
        isAdAvailable = 0;
        customEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public void videoAdSkipped(String zoneId, boolean isIncentive) {
        if (isDebug) {
            Log.i(TAG, "Video skipped");
        }
        isAdAvailable = 0;
    }

    @Override
    public void videoAdCompleted(String zoneId, boolean isIncentive) {
        if (isDebug) {
            Log.i(TAG, "Video completed");
        }
    }

    @Override
    public void videoAdGratified(String zoneId, boolean isIncentive, double adPriority) {

    }
}
