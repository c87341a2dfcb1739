/*
 * Adapts a Tellalin banner to MoPub's custom banner interface. loadBanner reads credentials and
 * options from the server extras and configures the Tellalin SDK, registering this object as its
 * banner delegate. It then sizes a new banner view from the local extras, passes MoPub's consent
 * state and starts the load. bannerLoaded and bannerLoadFailed report the outcome to the stored
 * MoPub listener, and onInvalidate destroys the view.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.banners.TellalinBannerView;

import java.util.Map;

/**
 * MoPub banner adapter backed by Tellalin. It forwards at most one load success per load request.
 */
public class TellalinMoPubCustomBanner extends CustomEventBanner implements TellalinAds.Banner.BannerAdDelegate {
    private final String TAG = "TellalinMoPubWrapperBanner";

    /**
     * Starts true, so callbacks log until loadBanner parses TELLALIN_DEBUG.
     */
    private boolean isDebug = true;
    private boolean callbackSent = false;
    private CustomEventBanner.CustomEventBannerListener customEventBannerListener;
    private TellalinBannerView tellalinBannerView;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras, Map<String, String> serverExtras) {
        String appId = "";
        String securityKey = "";
        // If either credential is missing or empty, the request ends with a failure to MoPub.
        if (extrasAreValid(serverExtras)) {
            appId = serverExtras.get("TELLALIN_APP_ID");
            securityKey = serverExtras.get("TELLALIN_SEC_KEY");
        }

        // A key that is present but mapped to null or to an empty string also lands here, since
        // isEmpty covers both.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(securityKey)) {
            Log.e(TAG, "Invalid details. Abort request");
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        appId = appId.trim();
        securityKey = securityKey.trim();

        // An absent or empty user id falls back to a fixed value. Trimming happens after that
        // check, so a blank value such as two spaces ends as an empty id.
        String userId = "";
        if (serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID")) {
            userId = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");
        }

        if (TextUtils.isEmpty(userId)) {
            userId = "12345";
        }

        userId = userId.trim();

        String debug = "";
        if (serverExtras.containsKey("TELLALIN_DEBUG")) {
            debug = serverExtras.get("TELLALIN_DEBUG");
        }

        // An absent or empty TELLALIN_DEBUG means debug is on; only the text "true", in any letter
        // case, turns it on.
        if (TextUtils.isEmpty(debug)) {
            debug = "true";
        }

        debug = debug.trim();

        // Example: a value of " TRUE " trims to "TRUE" and turns debug on, while "yes" or "1"
        // turns it off.
        isDebug = debug.equalsIgnoreCase("true");

        String screenName = "";
        if (serverExtras.containsKey("TELLALIN_SCREEN_NAME")) {
            screenName = serverExtras.get("TELLALIN_SCREEN_NAME");
        }

        if (TextUtils.isEmpty(screenName)) {
            screenName = "Default";
        }

        if (isDebug) {
            Log.i(TAG, "loadBanner ");
        }

        this.customEventBannerListener = customEventBannerListener;
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here; the delegate is registered before the load starts below.
        TellalinAds.setTellalinConfig(appId, securityKey, (Activity) context);
        TellalinAds.setThirdPartyUserId(userId);
        TellalinAds.Debugging.shouldDebug(context, isDebug);
        TellalinAds.Banner.setDelegate(this);

        // Sizes default to 300 by 50. A value that is null or not an Integer throws in the
        // unboxing cast and is caught, which keeps the default.
        int mWidth = 300;
        try {
            if (localExtras.containsKey("com_mopub_ad_width")) {
                mWidth = (int) localExtras.get("com_mopub_ad_width");
            }
        } catch (Throwable e) {
            if (isDebug) {
                Log.e(TAG, "failed to parse width ");
            }
        }

        int mHeight = 50;
        try {
            if (localExtras.containsKey("com_mopub_ad_height")) {
                mHeight = (int) localExtras.get("com_mopub_ad_height");
            }
        } catch (Throwable e) {
            if (isDebug) {
                Log.e(TAG, "failed to parse height ");
            }
        }

        tellalinBannerView = new TellalinBannerView(context);
        // LayoutParams takes these sizes as pixels.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mWidth, mHeight);
        tellalinBannerView.setLayoutParams(rlp);

        // Cleared before the load request, so a success from this load can be forwarded even if an
        // earlier load already sent one.
        callbackSent = false;
        // set gdpr data
        if (MoPub.getPersonalInformationManager() != null) {
            // Consent is passed to Tellalin before the load request so the request carries it.
            TellalinAds.ConsentInfo consentInfo = new TellalinAds.ConsentInfo();
            consentInfo.setGDPRApplicable(MoPub.getPersonalInformationManager().gdprApplies());
            consentInfo.setGDPRConsentAvailable(MoPub.canCollectPersonalInformation());
            TellalinAds.setDataAccessConsent(consentInfo);
        }

        TellalinAds.Banner.loadBanner(screenName, tellalinBannerView);
    }

    /**
     * Checks only that both keys exist; loadBanner rejects empty or null values itself.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        return serverExtras.containsKey("TELLALIN_APP_ID") && serverExtras.containsKey("TELLALIN_SEC_KEY");
    }

    @Override
    protected void onInvalidate() {
        if (isDebug) {
            Log.i(TAG, " Destroy banner ad");
        }

        // Nulling the field makes a second invalidate do nothing.
        if (tellalinBannerView != null) {
            TellalinAds.Banner.destroy(tellalinBannerView);
            tellalinBannerView = null;
        }
    }

    @Override
    public void bannerLoaded(String zoneId) {
        if (isDebug) {
            Log.i(TAG, "bannerLoaded ");
        }

        // The flag is set after forwarding, so repeated load callbacks from Tellalin for the same
        // request are dropped.
        if (!callbackSent) {
            customEventBannerListener.onBannerLoaded(tellalinBannerView);
            callbackSent = true;
        }
    }

    @Override
    public void bannerLoadFailed(String zoneId, String error) {
        if (isDebug) {
            Log.i(TAG, "bannerLoadFailed " + error);
        }
        // Every Tellalin load failure is reported to MoPub as NO_FILL, whatever the error says.
        customEventBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
    }
}
