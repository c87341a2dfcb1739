/*
 * Bridges a Unity game to the video ad SDK for rewarded ads. Unity first calls the public setters,
 * which only record settings in fields. It then calls loadVideoAd, which keeps the Activity and
 * the callback GameObject name, and on the UI thread creates or reuses one ZaprRewardedVideoAd,
 * pushes every stored setting into it and starts loading. Settings changed after a load reach the
 * ad only at the next load. cacheVideoAd, showVideoAd and destroyVideoAd act only once a load has
 * created the ad. SDK events return through the two listener fields, and sendMessageToUnity relays
 * each one as a UnitySendMessage string.
 */
package com.zalteza.zapr.unity.video;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAd;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;
import com.unity3d.player.UnityPlayer;

public class ZaprRewardedVideoPlugin {

    private static final String TAG = ZaprRewardedVideoPlugin.class.getSimpleName();

    /**
     * Ad unit id from the last loadVideoAd call; echoed back to Unity in the status-listener
     * messages.
     */
    private String mAdUnitId;

    /**
     * Single SDK ad instance; null until the first load's UI-thread runnable runs, and null again
     * after destroyVideoAd.
     */
    private ZaprRewardedVideoAd mRewardedVideoAd;

    /**
     * Activity given to loadVideoAd; every SDK and Unity call is posted to its UI thread, so
     * nothing runs while this is null.
     */
    private Activity mContext;
    /**
     * Name of the Unity GameObject that receives callbacks; while it is empty, sendMessageToUnity
     * drops every event.
     */
    private String mUnityCallbackHandlerName;

    private boolean mPermissionRequestEnabled = false;
    private boolean mIsTestModeEnabled = false;
    private String mAdServerUrl = null;
    private UserInfo mUserInfo = null;
    private boolean mIsPreCachingEnabled = true;

    private boolean mEnableCloseButton = false;

    public void setTestModeEnabled(boolean testModeEnabled) {
        this.mIsTestModeEnabled = testModeEnabled;
    }

    public void setAdServerUrl(String adServerUrl) {
        // Only an http or https URL is kept; an empty or other value leaves the earlier URL in
        // place, so once set it cannot be cleared here.
        if (!TextUtils.isEmpty(adServerUrl) && URLUtil.isNetworkUrl(adServerUrl)) {
            this.mAdServerUrl = adServerUrl;
        }
    }

    public void setPermissionRequestEnabled(boolean permissionRequestEnabled) {
        mPermissionRequestEnabled = permissionRequestEnabled;
    }

    public void enableVideoAdCloseButton(boolean enableCloseButton) {
        this.mEnableCloseButton = enableCloseButton;
    }

    public void setUserInfo(int age, String gender) {

        // Only ages 1 to 119 with a non-empty gender pass; anything else returns early and keeps
        // any earlier user info unchanged.
        if (age <= 0 || age >= 120 || TextUtils.isEmpty(gender)) {
            return;
        }

        // Create and set User information
        mUserInfo = new UserInfo();
        mUserInfo.setAge(age);

        // Gender is matched case-insensitively and stored lowercased: (30, "Female") stores age 30
        // and "female", while (30, "x") still replaces earlier info with one holding only age 30.
        gender = gender.toLowerCase();
        if (TextUtils.equals(gender, "male") || TextUtils.equals(gender, "m")
                || TextUtils.equals(gender, "female") || TextUtils.equals(gender, "f")) {
            mUserInfo.setGender(gender);
        }
    }

    public void setPreCachingEnabled(boolean isPreCachingEnabled) {
        this.mIsPreCachingEnabled = isPreCachingEnabled;
    }

    public boolean isIsPreCachingEnabled() {
        return mIsPreCachingEnabled;
    }

    /**
     * Must come before the other ad methods; the cast requires an Activity, and a null context
     * still stores the handler name and unit id but loads nothing.
     */
    public void loadVideoAd(Context context, String adUnitId, String gameObjectName) {

        mContext = (Activity) context;

        // Default Log Level
        Log.setLogLevel(mLogLevel);

        // Assign Unity passed Values
        mUnityCallbackHandlerName = gameObjectName;
        mAdUnitId = adUnitId;

        // Everything in the runnable touches the SDK only on the UI thread, so it runs after this
        // method has returned.
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The ad instance is created once and reused until it is destroyed, so a later
                    // load reapplies the current settings to the same object.
                    if (mRewardedVideoAd == null) {
                        mRewardedVideoAd = new ZaprRewardedVideoAd(mContext);
                    }

                    // Ad Unit Id
                    mRewardedVideoAd.setAdUnitId(adUnitId);

                    // Zapr Test Mode
                    mRewardedVideoAd.setTestModeEnabled(mIsTestModeEnabled);

                    // Ad Listener
                    mRewardedVideoAd.setZaprRewardedVideoAdEventListener(mVideoAdEventListener);

                    // User Information
                    if (mUserInfo != null) {
                        mRewardedVideoAd.setUserInfo(mUserInfo);
                    }

                    // Ad Server Url
                    if (!TextUtils.isEmpty(mAdServerUrl)) {
                        mRewardedVideoAd.setAdServerUrl(mAdServerUrl);
                    }

                    // Request Permissions
                    mRewardedVideoAd.setRequestForPermissionsEnabled(mPermissionRequestEnabled);

                    // PreCaching Enabled
                    mRewardedVideoAd.setPreCachingEnabled(mIsPreCachingEnabled);

                    // Set Status Listener
                    if (mAdStatusListener != null) {
                        mRewardedVideoAd.setAdStatusListener(mAdStatusListener);
                    }

                    // Start Loading Video Ad
                    mRewardedVideoAd.loadAd();
                }
            });
        }
    }

    public void cacheVideoAd() {
        // Does nothing until a load has created the ad; a call made before the posted load
        // runnable has run is dropped the same way.
        if (mRewardedVideoAd != null && mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRewardedVideoAd.cacheVideoAd();
                }
            });
        }
    }

    /**
     * Shows Video Ad.
     */
    public void showVideoAd() {

        // The loaded check runs on the calling thread; when no ad is loaded, nothing is shown and
        // Unity gets no callback from here.
        if (mContext != null && mRewardedVideoAd != null && mRewardedVideoAd.isVideoAdLoaded()) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRewardedVideoAd.showVideoAd();
                }
            });
        }
    }

    /**
     * Destroys Video Ad.
     */
    public void destroyVideoAd() {

        if (mContext != null && mRewardedVideoAd != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failing destroy is only logged, so the reference below is cleared in every
                    // case.
                    try {
                        mRewardedVideoAd.destroy();
                    } catch (Exception e) {
                        Log.w(TAG, "Error while destroying Video Ad Instance");
                    }
                    // The next load makes a new ad instead of reusing the destroyed one.
                    mRewardedVideoAd = null;
                }
            });
        }
    }

    /**
     * Only stores the level; Log.setLogLevel applies it at the next loadVideoAd. "Debug" selects
     * debug, an unknown word such as "trace" falls back to error, and an empty or null value keeps
     * the current level.
     */
    public void setLogLevel(String logLevel) {
        if (!TextUtils.isEmpty(logLevel)) {
            switch (logLevel.toLowerCase()) {
                case "verbose":
                    mLogLevel = Log.LOG_LEVEL.verbose;
                    break;
                case "debug":
                    mLogLevel = Log.LOG_LEVEL.debug;
                    break;
                case "info":
                    mLogLevel = Log.LOG_LEVEL.info;
                    break;
                case "warn":
                    mLogLevel = Log.LOG_LEVEL.warn;
                    break;
                case "error":
                    mLogLevel = Log.LOG_LEVEL.error;
                    break;
                case "none":
                    mLogLevel = Log.LOG_LEVEL.none;
                    break;
                default:
                    mLogLevel = Log.LOG_LEVEL.error;
                    break;
            }
        }
    }

    // Sends Message to Unity.
    private void sendMessageToUnity(final String method, final String message) {

        // Events that arrive before loadVideoAd sets a handler name are dropped, as are calls with
        // no method name.
        if (TextUtils.isEmpty(mUnityCallbackHandlerName) || TextUtils.isEmpty(method)) {
            return;
        }

        // The try covers only posting the runnable, for example a null mContext throwing here;
        // UnitySendMessage itself runs later on the UI thread, outside it.
        try {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.v(TAG, "methodName :" + method + ", message: " + message);
                    // A null message is sent as an empty string.
                    UnityPlayer.UnitySendMessage(mUnityCallbackHandlerName, method,
                            message == null ? "" : message);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error while passing callback to Unity using UnitySendMessage. Method: " + method);
            Log.printStackTrace(e);
        }

    }

    /**
     * Maps each SDK event to a Unity method name starting with onZaprRewardVideo and packs any
     * data into the message string.
     */
    private ZaprRewardedVideoAdEventListener mVideoAdEventListener = new ZaprRewardedVideoAdEventListener() {

        @Override
        public void onVideoAdRewardGratified(String reward, double rewardAmount) {

            // Reward "coins" with amount 50 reaches Unity as "coins | 50.0", because the double is
            // appended in Java's default format.
            sendMessageToUnity("onZaprRewardVideoAdGratified", reward + " | " + rewardAmount);
        }

        @Override
        public void onVideoAdError(final int errorCode, final String errorMessage) {
            // Error 3 with message "timeout" becomes "3 : timeout".
            sendMessageToUnity("onZaprRewardVideoAdError", errorCode + " : " + errorMessage);
        }

        @Override
        public void onResponseReceived(VideoAdResponse videoAdResponse) {
            sendMessageToUnity("onZaprRewardVideoAdResponseReceived", videoAdResponse.adm);
        }

        @Override
        public void onAdReady(VideoAdResponse videoAdResponse, final String advertisementId) {
            sendMessageToUnity("onZaprRewardVideoAdReady", advertisementId);
        }

        @Override
        public void onVideoAdStarted() {
            sendMessageToUnity("onZaprRewardVideoAdStarted", null);
        }

        @Override
        public void onVideoAdClicked() {
            sendMessageToUnity("onZaprRewardVideoAdClicked", null);
        }

        @Override
        public void onVideoAdFinished() {
            sendMessageToUnity("onZaprRewardVideoAdFinished", null);
        }

        @Override
        public void onVideoPlayerClosed() {
            sendMessageToUnity("onZaprRewardVideoPlayerClosed", null);
        }
    };

    /**
     * Each handler re-checks the ad and context, then hops to the UI thread, and
     * sendMessageToUnity posts once more from there.
     */
    private AdStatusListener mAdStatusListener = new AdStatusListener() {
        @Override
        public void adAlreadyLoaded() {
            if (mContext != null && mRewardedVideoAd != null && mAdStatusListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToUnity("onZaprRewardVideoAdAlreadyLoaded", mAdUnitId);
                    }
                });
            }
        }

        @Override
        public void adRequestBlocked(final int seconds) {
            if (mContext != null && mRewardedVideoAd != null && mAdStatusListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A 30-second block on unit "abc" sends "30|abc", so Unity has to split on
                        // the bar.
                        sendMessageToUnity("onZaprRewardVideoAdRequestBlocked", seconds + "|" + mAdUnitId);
                    }
                });
            }
        }
    };

    /**
     * Defaults to error until setLogLevel changes it; loadVideoAd pushes it to the SDK's Log
     * class.
     */
    private Log.LOG_LEVEL mLogLevel = Log.LOG_LEVEL.error;
}
