/*
 * Bridges MoPub's rewarded-video custom event to the Tellalin SDK. checkAndInitializeSdk reads the
 * Tellalin keys from the server extras, configures the SDK and creates the inner listener.
 * loadWithSdkInitialized and showVideo pass MoPub's consent state to Tellalin, point the Tellalin
 * video delegate at that listener, and ask it to cache or show the ad for screenName. The listener
 * turns Tellalin events into MoPubRewardedVideoManager calls and keeps isVideoAvailable, which
 * hasVideoAvailable returns. Initialization must succeed first, because tellalinListener stays
 * null until then.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.models.TellalinAdViewConfig;

import java.util.Map;

/**
 * MoPub rewarded-video adapter that routes Tellalin SDK callbacks to MoPubRewardedVideoManager. Only
 * the Tellalin video ad is cached and shown; the lifecycle hooks do nothing.
 */
public class TellalinMoPubCustomRewardedVideo extends CustomEventRewardedVideo
        implements LifecycleListener {
    private static final String TAG = "TellalinMoPubWrapperVideo";
    /**
     * Replaced by TELLALIN_SCREEN_NAME on load and used by both caching and showing, so showVideo
     * asks for the same screen that was cached.
     */
    private String screenName = "Default";
    /**
     * Sent as the id in every MoPubRewardedVideoManager callback and never reassigned.
     */
    private String thirdPartyUserid = "12345";
    private TellalinListener tellalinListener;
    /**
     * Set true when caching completes; set false on caching failure, show failure and close.
     */
    private boolean isVideoAvailable;
    /**
     * Reward currency passed to MoPubReward; stays empty unless TELLALIN_REWARD_NAME is present.
     */
    private String rewardCurrency = "";
    /**
     * Starts true, so everything logged before checkAndInitializeSdk reads TELLALIN_DEBUG is printed.
     */
    private boolean isDebug = true;
    /**
     * Default player skip time in seconds; keeps its current value when TELLALIN_SKIP_TIME does
     * not parse.
     */
    private int skipTime = 10;

    @Nullable
    @Override
    public CustomEventRewardedVideoListener getVideoListenerForSdk() {
        return tellalinListener;
    }

    /**
     * Every manager callback in TellalinListener passes thirdPartyUserid, so the value returned here
     * matches the id MoPub receives with those callbacks.
     */
    @NonNull
    @Override
    public String getAdNetworkId() {

        if(isDebug){
            Log.d(TAG , "get AdNetwork Id");
        }
        // Always the field value, never the user id read from the server extras.
        return thirdPartyUserid;
    }


    @Override
    protected void onInvalidate() {
        if(isDebug){
            Log.d(TAG , "Rewarded video destroyed");
        }
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {

        // Locks on the class object, so initializations from different adapter instances run one
        // at a time.
        synchronized (TellalinMoPubCustomRewardedVideo.class) {
            String appId = "";
            String secKey = "";
            // extrasAreValid only checks that both keys exist, so a present but empty value is
            // still caught by the emptiness test below.
            if (extrasAreValid(serverExtras)) {
                appId = serverExtras.get("TELLALIN_APP_ID");
                secKey = serverExtras.get("TELLALIN_SEC_KEY");
            }

            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secKey)) {
                if(isDebug)
                    Log.e(TAG, "Invalid details. Abort request");
                return false;
            }
            appId = appId.trim();
            secKey = secKey.trim();

            String tpUid = "";

            if (serverExtras.containsKey("TELLALIN_THIRD_PARTY_USERID")) {
                tpUid = serverExtras.get("TELLALIN_THIRD_PARTY_USERID");
            }
            // An absent or empty TELLALIN_THIRD_PARTY_USERID falls back to "12345".
            tpUid = TextUtils.isEmpty(tpUid) ? "12345" : tpUid;
            tpUid = tpUid.trim();


            String debug ="";
            if (serverExtras.containsKey("TELLALIN_DEBUG")) {
                debug = serverExtras.get("TELLALIN_DEBUG");
            }
            // An absent or empty TELLALIN_DEBUG means debug is on. Any other text except "true" in
            // any case, such as "yes", turns it off.
            debug = TextUtils.isEmpty(debug) ? "true" : debug;
            debug = debug.trim();
            // Example: "TRUE" or " true " gives true, while "false" or "1" gives false.
            isDebug = debug.equalsIgnoreCase("true")? true : false;


            if (serverExtras.containsKey("TELLALIN_REWARD_NAME")) {
                rewardCurrency = serverExtras.get("TELLALIN_REWARD_NAME");
            }
            rewardCurrency = rewardCurrency.trim();

            if(isDebug){
                Log.i(TAG ,"checkAndInitializeSdk ");
            }

            // TELLALIN_SKIP_TIME is a whole number of seconds. It defaults to "10" when absent or
            // empty.
            String time = "";
            if(serverExtras.containsKey("TELLALIN_SKIP_TIME")){
                time = serverExtras.get("TELLALIN_SKIP_TIME");
            }

            time = TextUtils.isEmpty(time) ? "10" : time;
            time = time.trim();

            try {
                // Input such as "10s" or "1.5" throws, and the error is logged even when debug is
                // off.
                skipTime = Integer.parseInt(time);
            }catch (Throwable t){
                Log.e(TAG ," invalid skip time " + time);
            }

            TellalinAds.setTellalinConfig(appId, secKey, launcherActivity);
            // The trimmed extras id goes only to the Tellalin SDK; the thirdPartyUserid field used
            // in manager callbacks is not changed.
            TellalinAds.setThirdPartyUserId(tpUid);
            TellalinAds.Debugging.shouldDebug(launcherActivity, isDebug);

            // The skip time reaches the player through an ad view config registered with
            // TellalinAds.
            TellalinAdViewConfig adViewConfig =new TellalinAdViewConfig();
            adViewConfig.setDefaultSkipTime(skipTime);
            TellalinAds.setAdPlayerViewConfig(adViewConfig);

            // A fresh listener replaces any earlier one on each successful initialization;
            // returning true tells MoPub the SDK is ready.
            tellalinListener = new TellalinListener();
            return true;
        }

    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity,
                                          @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        if(isDebug){
            Log.i(TAG ,"loadWithSdkInitialized ");
        }
        // screenName is not reset between loads, so if a later load lacks the key, the previous
        // name is kept; an empty value falls back to "Default".
        if (serverExtras.containsKey("TELLALIN_SCREEN_NAME")) {
            screenName = serverExtras.get("TELLALIN_SCREEN_NAME");
        }

        screenName = TextUtils.isEmpty(screenName) ? "Default" : screenName;

            // Consent is re-read from MoPub on every load, so a change made since the last request
            // reaches Tellalin before caching starts.
            if(MoPub.getPersonalInformationManager()!=null){
                TellalinAds.ConsentInfo info = new TellalinAds.ConsentInfo();
                info.setGDPRApplicable(MoPub.getPersonalInformationManager().gdprApplies());
                info.setGDPRConsentAvailable(MoPub.canCollectPersonalInformation());
                TellalinAds.setDataAccessConsent(info);
            }

            // Points the Tellalin delegate at this instance's listener before the request, so cache
            // callbacks update this adapter's state.
            TellalinAds.VideoAd.setDelegate(tellalinListener);
            // The result is reported through the listener's caching callbacks, which set
            // isVideoAvailable and notify MoPub.
            TellalinAds.VideoAd.cacheRewarded(screenName);

    }

    @Override
    public boolean hasVideoAvailable() {
        if(isDebug) {
            Log.i(TAG, "Checking video availability ");
        }
        // Reads only the flag kept by the listener and does not query the SDK.
        return isVideoAvailable;
    }

    @Override
    public void showVideo() {
        if(isDebug) {
            Log.i(TAG, "showVideo");
        }
        // Consent is passed again before showing, as on load, so the latest MoPub state applies to
        // playback.
        if(MoPub.getPersonalInformationManager()!=null){
            TellalinAds.ConsentInfo info = new TellalinAds.ConsentInfo();
            info.setGDPRApplicable(MoPub.getPersonalInformationManager().gdprApplies());
            info.setGDPRConsentAvailable(MoPub.canCollectPersonalInformation());
            TellalinAds.setDataAccessConsent(info);
        }
        // The delegate is set again before showing, as on load, so playback callbacks reach this
        // instance's listener.
        TellalinAds.VideoAd.setDelegate(tellalinListener);
        TellalinAds.VideoAd.showRewarded(screenName);
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        return serverExtras.containsKey("TELLALIN_APP_ID")
                && serverExtras.containsKey("TELLALIN_SEC_KEY");
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // Returns this adapter, whose lifecycle methods all do nothing.
        return this;
    }

    /**
     * Translates Tellalin video events into MoPub manager calls. Skipped and completed events are
     * only logged; the reward comes from videoAdGratified.
     */
    private class TellalinListener implements TellalinAds.VideoAd.VideoAdDelegate,
            CustomEventRewardedVideoListener {

        @Override
        public void videoAdCachingCompleted(String screen, boolean isRewarded, double reward) {
            if(isDebug) {
                Log.i(TAG, "rewarded video cached");
            }
            isVideoAvailable = true;
            // The screen, isRewarded and reward arguments are ignored; MoPub only learns that a
            // load succeeded.
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess
                    (TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
        }

        @Override
        public void videoAdCachingFailed(String screen, boolean isRewarded, String errorMessage) {
            if(isDebug)
                Log.i(TAG, " video caching failed "+errorMessage);
            isVideoAvailable = false;
            // Every caching failure is reported as NO_FILL, whatever the error message.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure
                    (TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.NO_FILL);
        }

        @Override
        public void videoAdDisplayed(String screen, boolean isRewarded) {
            if(isDebug)
                Log.i(TAG, " video displayed");
            // Availability is not changed here; it is only cleared on close or on a show failure.
            MoPubRewardedVideoManager.onRewardedVideoStarted
                    (TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);

        }

        @Override
        public void videoAdFailedToShow(String screen, boolean isRewarded, String errorMessage) {
            if(isDebug)
                Log.i(TAG, " video failed to show "+errorMessage);
            isVideoAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError
                    (TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);

        }

        @Override
        public void videoAdClosed(String screen, boolean isRewarded) {
            if(isDebug)
                Log.i(TAG, " video closed");
            // Clearing availability means a new load is needed before the next show.
            isVideoAvailable = false;
            MoPubRewardedVideoManager.onRewardedVideoClosed
                    (TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid);
        }

        @Override
        public void videoAdSkipped(String screen, boolean isRewarded) {
            if(isDebug)
                Log.i(TAG, " video skipped");

        }

        @Override
        public void videoAdCompleted(String screen, boolean isRewarded) {
            if(isDebug)
                Log.i(TAG, " video completed");

        }

        /**
         * The reward amount is truncated to an int, so 2.9 becomes 2. The currency name is
         * TELLALIN_REWARD_NAME and is empty when that key is absent.
         */
        @Override
        public void videoAdGratified(String screen, boolean isRewarded, double reward) {
            if(isDebug)
                Log.i(TAG, " video gratified");
            MoPubReward moPubReward =
                    MoPubReward.success(rewardCurrency, (int) reward);
            MoPubRewardedVideoManager.onRewardedVideoCompleted
                    (TellalinMoPubCustomRewardedVideo.class, thirdPartyUserid, moPubReward);
        }

    }

    /**
     * These lifecycle hooks are empty, so activity events do not reach the Tellalin SDK through
     * this adapter.
     */
    @Override
    public void onCreate(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onPause(@NonNull Activity activity) {

    }

    @Override
    public void onResume(@NonNull Activity activity) {

    }

    @Override
    public void onRestart(@NonNull Activity activity) {

    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull Activity activity) {

    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {

    }
}
