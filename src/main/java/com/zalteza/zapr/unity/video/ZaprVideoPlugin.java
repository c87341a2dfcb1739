/*
 * Bridges a Unity game to the SDK's plain video ads. The public setters store settings, including
 * whether the player shows a close button. loadVideoAd records the Activity, the ad unit and the
 * GameObject that receives callbacks. It then creates or reuses one ZaprVideoAd on the UI thread,
 * applies every stored setting and starts the request. Caching, showing and destroying need that
 * ad to exist and post their SDK calls to the UI thread. Event and status listeners turn SDK
 * callbacks into UnitySendMessage calls whose method names start with onZaprVideo.
 */
package com.zalteza.zapr.unity.video;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.ZaprVideoAd;
import com.zalteza.zapr.videosdk.ZaprVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;
import com.unity3d.player.UnityPlayer;

public class ZaprVideoPlugin {

    private static final String TAG = ZaprVideoPlugin.class.getSimpleName();

    /**
     * Ad unit id from the latest load; the status-listener messages include it.
     */
    private String mAdUnitId;

    /**
     * Shared ad object; stays null until the posted load runnable runs, and is reset to null by
     * destroyVideoAd.
     */
    private ZaprVideoAd mVideoAd;

    /**
     * Activity cast from the load context; its UI thread runs every SDK call and every message to
     * Unity.
     */
    private Activity mContext;
    /**
     * Target GameObject for UnitySendMessage; empty until the first load, which silences all
     * callbacks.
     */
    private String mUnityCallbackHandlerName;

    private boolean mPermissionRequestEnabled = false;
    private boolean mIsTestModeEnabled = false;
    private String mAdServerUrl = null;
    private UserInfo mUserInfo = null;
    private boolean mIsPreCachingEnabled = true;

    /**
     * Applied to the ad at each load, so changing it later needs another loadVideoAd.
     */
    private boolean mEnableCloseButton = false;

    public void setTestModeEnabled(boolean testModeEnabled) {
        this.mIsTestModeEnabled = testModeEnabled;
    }

    public void setAdServerUrl(String adServerUrl) {
        // Accepts only http or https URLs; a rejected value does not clear a URL stored earlier.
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

        // Accepted range is 1 to 119 years and the gender must be non-empty; otherwise any earlier
        // user info stays as it was.
        if (age <= 0 || age >= 120 || TextUtils.isEmpty(gender)) {
            return;
        }

        // Create and set User information
        mUserInfo = new UserInfo();
        mUserInfo.setAge(age);

        // (25, "M") stores age 25 with gender "m"; (25, "other") replaces earlier info with age 25
        // and no gender.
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
     * Call this before cache, show or destroy; the context must be an Activity for the cast, and
     * with null nothing loads although the handler name and unit id are kept.
     */
    public void loadVideoAd(Context context, String adUnitId, String gameObjectName) {

        mContext = (Activity) context;

        // Default Log Level
        Log.setLogLevel(mLogLevel);

        // Assign Unity passed Values
        mUnityCallbackHandlerName = gameObjectName;
        mAdUnitId = adUnitId;

        // The SDK is used only from the UI thread, so the setup below happens asynchronously after
        // this returns.
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The ad instance is created once and reused until it is destroyed, so repeated
                    // loads reapply current settings to the same object.
                    if (mVideoAd == null) {
                        mVideoAd = new ZaprVideoAd(mContext);
                    }

                    // Ad Unit Id
                    mVideoAd.setAdUnitId(adUnitId);

                    // Zapr Test Mode
                    mVideoAd.setTestModeEnabled(mIsTestModeEnabled);

                    // Ad Listener
                    mVideoAd.setZaprVideoAdEventListener(mVideoAdEventListener);

                    // User Information
                    if (mUserInfo != null) {
                        mVideoAd.setUserInfo(mUserInfo);
                    }

                    // Ad Server Url
                    if (!TextUtils.isEmpty(mAdServerUrl)) {
                        mVideoAd.setAdServerUrl(mAdServerUrl);
                    }

                    // Request Permissions
                    mVideoAd.setRequestForPermissionsEnabled(mPermissionRequestEnabled);

                    // PreCaching Enabled
                    mVideoAd.setPreCachingEnabled(mIsPreCachingEnabled);

                    // Enable Close Button
                    mVideoAd.enableVideoAdCloseButton(mEnableCloseButton);

                    // Set Status Listener
                    if (mAdStatusListener != null) {
                        mVideoAd.setAdStatusListener(mAdStatusListener);
                    }

                    // Start Loading Video Ad
                    mVideoAd.loadAd();
                }
            });
        }
    }

    public void cacheVideoAd() {
        // Silently skipped while no ad exists, including when the load runnable has not run yet.
        if (mVideoAd != null && mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoAd.cacheVideoAd();
                }
            });
        }
    }

    /**
     * Shows Video Ad.
     */
    public void showVideoAd() {

        // If the ad has not finished loading, the call is ignored and Unity hears nothing back
        // from it.
        if (mContext != null && mVideoAd != null && mVideoAd.isVideoAdLoaded()) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoAd.showVideoAd();
                }
            });
        }
    }

    /**
     * Destroys Video Ad.
     */
    public void destroyVideoAd() {

        if (mContext != null && mVideoAd != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Errors from destroy are logged and swallowed so the field is still reset
                    // afterwards.
                    try {
                        mVideoAd.destroy();
                    } catch (Exception e) {
                        Log.w(TAG, "Error while destroying Video Ad Instance");
                    }
                    // The next load makes a new ad instead of reusing the destroyed one.
                    mVideoAd = null;
                }
            });
        }
    }

    /**
     * Takes effect at the next loadVideoAd. Input is lowercased, so "WARN" gives warn, unknown
     * text gives error, and null or empty leaves the level as it is.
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

        // With no handler name yet or no method name, the event is discarded.
        if (TextUtils.isEmpty(mUnityCallbackHandlerName) || TextUtils.isEmpty(method)) {
            return;
        }

        // Only posting is guarded, for example a null mContext; exceptions thrown later inside the
        // runnable are not caught here.
        try {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.v(TAG, "methodName :" + method + ", message: " + message);
                    // A null message goes to Unity as "".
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
     * Translates SDK video events into onZaprVideo method names, with event data joined into one
     * string.
     */
    private ZaprVideoAdEventListener mVideoAdEventListener = new ZaprVideoAdEventListener() {
        @Override
        public void onVideoAdError(final int errorCode, final String errorMessage) {
            // Code 2 with message "no fill" arrives as "2 : no fill".
            sendMessageToUnity("onZaprVideoAdError", errorCode + " : " + errorMessage);
        }

        @Override
        public void onResponseReceived(VideoAdResponse videoAdResponse) {
            // Passes the adm field of the response as the message.
            sendMessageToUnity("onZaprVideoAdResponseReceived", videoAdResponse.adm);
        }

        @Override
        public void onAdReady(VideoAdResponse videoAdResponse, final String advertisementId) {
            sendMessageToUnity("onZaprVideoAdReady", advertisementId);
        }

        @Override
        public void onVideoAdStarted() {
            sendMessageToUnity("onZaprVideoAdStarted", null);
        }

        @Override
        public void onVideoAdClicked() {
            sendMessageToUnity("onZaprVideoAdClicked", null);
        }

        @Override
        public void onVideoAdFinished() {
            sendMessageToUnity("onZaprVideoAdFinished", null);
        }

        @Override
        public void onVideoPlayerClosed() {
            sendMessageToUnity("onZaprVideoPlayerClosed", null);
        }
    };

    /**
     * Both handlers check the ad and context first, then post to the UI thread, and
     * sendMessageToUnity posts again from there.
     */
    private AdStatusListener mAdStatusListener = new AdStatusListener() {
        @Override
        public void adAlreadyLoaded() {
            if (mContext != null && mVideoAd != null && mAdStatusListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessageToUnity("onZaprVideoAdAlreadyLoaded", mAdUnitId);
                    }
                });
            }
        }

        @Override
        public void adRequestBlocked(final int seconds) {
            if (mContext != null && mVideoAd != null && mAdStatusListener != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sends seconds and unit id joined by a bar, for example "15|abc" for a
                        // 15-second block on unit "abc".
                        sendMessageToUnity("onZaprVideoAdRequestBlocked", seconds + "|" + mAdUnitId);
                    }
                });
            }
        }
    };

    /**
     * Starts at error; setLogLevel changes it and loadVideoAd applies it to the SDK's Log class.
     */
    private Log.LOG_LEVEL mLogLevel = Log.LOG_LEVEL.error;
}
