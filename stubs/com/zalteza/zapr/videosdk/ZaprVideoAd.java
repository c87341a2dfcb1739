// Stand-in for the Zapr SDK's video ad; it plays no video. Loading answers from the settings: an
// error without an ad unit or once destroyed, "already loaded" while an ad waits to be shown,
// otherwise a response and, once cached (at once with pre-caching), readiness. Showing reports
// start, finish and close.
package com.zalteza.zapr.videosdk;

import android.content.Context;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

public class ZaprVideoAd {

    public static final int ERROR_INVALID_REQUEST = 1;
    public static final int ERROR_NOT_READY = 2;

    private static int adCount = 0;

    private final Context context;
    private String adUnitId;
    private boolean testModeEnabled;
    private String adServerUrl = "https://ads.zapr.in/video";
    private UserInfo userInfo;
    private boolean requestForPermissionsEnabled;
    private boolean preCachingEnabled = true;
    private boolean closeButtonEnabled;
    private ZaprVideoAdEventListener listener;
    private AdStatusListener statusListener;
    private VideoAdResponse response;
    private String advertisementId;
    private boolean loaded;
    private boolean destroyed;

    public ZaprVideoAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setTestModeEnabled(boolean testModeEnabled) {
        this.testModeEnabled = testModeEnabled;
    }

    public void setZaprVideoAdEventListener(ZaprVideoAdEventListener listener) {
        this.listener = listener;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setAdServerUrl(String adServerUrl) {
        this.adServerUrl = adServerUrl;
    }

    public void setRequestForPermissionsEnabled(boolean requestForPermissionsEnabled) {
        this.requestForPermissionsEnabled = requestForPermissionsEnabled;
    }

    public void setPreCachingEnabled(boolean preCachingEnabled) {
        this.preCachingEnabled = preCachingEnabled;
    }

    public void enableVideoAdCloseButton(boolean closeButtonEnabled) {
        this.closeButtonEnabled = closeButtonEnabled;
    }

    public void setAdStatusListener(AdStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The markup names what was asked for, so a response can be told apart by its settings.
     */
    public void loadAd() {
        if (TextUtils.isEmpty(adUnitId) || destroyed) {
            if (listener != null) {
                listener.onVideoAdError(ERROR_INVALID_REQUEST, destroyed ? "Video ad is destroyed" : "Ad unit id is missing");
            }
            return;
        }
        if (response != null) {
            if (statusListener != null) {
                statusListener.adAlreadyLoaded();
            }
            return;
        }
        StringBuilder adm = new StringBuilder(adServerUrl).append("?unit=").append(adUnitId)
                .append("&test=").append(testModeEnabled)
                .append("&close_button=").append(closeButtonEnabled);
        if (userInfo != null) {
            adm.append("&age=").append(userInfo.getAge());
            if (userInfo.getGender() != null) {
                adm.append("&gender=").append(userInfo.getGender());
            }
        }
        response = new VideoAdResponse(adm.toString());
        advertisementId = adUnitId + "-" + (++adCount);
        if (listener != null) {
            listener.onResponseReceived(response);
        }
        if (preCachingEnabled) {
            cacheVideoAd();
        }
    }

    public void cacheVideoAd() {
        if (response == null || loaded) {
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.onAdReady(response, advertisementId);
        }
    }

    public boolean isVideoAdLoaded() {
        return loaded;
    }

    public void showVideoAd() {
        if (!loaded) {
            if (listener != null) {
                listener.onVideoAdError(ERROR_NOT_READY, "Video ad is not ready");
            }
            return;
        }
        loaded = false;
        response = null;
        if (listener != null) {
            listener.onVideoAdStarted();
            listener.onVideoAdFinished();
            onVideoWatched();
            listener.onVideoPlayerClosed();
        }
    }

    /**
     * Called once the whole video has played, before the player closes.
     */
    protected void onVideoWatched() {
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        response = null;
        listener = null;
        statusListener = null;
    }
}
