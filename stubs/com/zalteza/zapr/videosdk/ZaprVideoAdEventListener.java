// Stand-in for the Zapr SDK's video ad events.
package com.zalteza.zapr.videosdk;

import com.zalteza.zapr.videosdk.net.VideoAdResponse;

public interface ZaprVideoAdEventListener {

    void onVideoAdError(int errorCode, String errorMessage);

    void onResponseReceived(VideoAdResponse videoAdResponse);

    void onAdReady(VideoAdResponse videoAdResponse, String advertisementId);

    void onVideoAdStarted();

    void onVideoAdClicked();

    void onVideoAdFinished();

    void onVideoPlayerClosed();
}
