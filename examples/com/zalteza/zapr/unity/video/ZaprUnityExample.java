/*
 * Calls two plugin classes in the order a Unity script would, on one Robolectric host activity.
 * The video plugin gets test mode, log level, user info, the close button and pre-caching off; it
 * is then loaded, cached, loaded again, shown and destroyed. The rewarded plugin gets a server
 * URL, a load with a null unit id, a load with a real one, a show and a destroy.
 */
package com.zalteza.zapr.unity.video;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: the calls a C# script makes on the two plugins through AndroidJavaObject.
 * Each message the plugins send back is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaprUnityExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("-- video ad, pre-caching off");
        ZaprVideoPlugin video = new ZaprVideoPlugin();
        video.setTestModeEnabled(true);
        video.setLogLevel("debug");
        video.setUserInfo(27, "Female");
        video.enableVideoAdCloseButton(true);
        video.setPreCachingEnabled(false);
        video.loadVideoAd(activity, "video-unit", "ZaprManager");
        video.cacheVideoAd();
        video.loadVideoAd(activity, "video-unit", "ZaprManager");
        video.showVideoAd();
        video.destroyVideoAd();

        System.out.println("-- rewarded ad");
        ZaprRewardedVideoPlugin rewarded = new ZaprRewardedVideoPlugin();
        rewarded.setAdServerUrl("https://ads.example.com/video");
        // Loading first with a null unit id shows the plugin's reply to a missing id before the
        // real load.
        rewarded.loadVideoAd(activity, null, "ZaprManager");
        rewarded.loadVideoAd(activity, "rewarded-unit", "ZaprManager");
        rewarded.showVideoAd();
        rewarded.destroyVideoAd();
    }
}
