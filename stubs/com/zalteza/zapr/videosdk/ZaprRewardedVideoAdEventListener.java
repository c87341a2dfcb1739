// Stand-in for the Zapr SDK's rewarded video ad events: the video events plus the reward.
package com.zalteza.zapr.videosdk;

public interface ZaprRewardedVideoAdEventListener extends ZaprVideoAdEventListener {

    void onVideoAdRewardGratified(String reward, double rewardAmount);
}
