// Stand-in for the Zapr SDK's rewarded video ad: a video ad that grants one coin for each video
// watched to the end.
package com.zalteza.zapr.videosdk;

import android.content.Context;

public class ZaprRewardedVideoAd extends ZaprVideoAd {

    private ZaprRewardedVideoAdEventListener rewardedListener;

    public ZaprRewardedVideoAd(Context context) {
        super(context);
    }

    public void setZaprRewardedVideoAdEventListener(ZaprRewardedVideoAdEventListener listener) {
        this.rewardedListener = listener;
        setZaprVideoAdEventListener(listener);
    }

    @Override
    protected void onVideoWatched() {
        if (rewardedListener != null) {
            rewardedListener.onVideoAdRewardGratified("coins", 1.0);
        }
    }
}
