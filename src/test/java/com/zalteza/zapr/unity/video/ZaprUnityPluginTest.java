/*
 * Runs both Unity ad plugins against a Robolectric activity and checks, in order, the messages
 * they send to Unity objects, which UnityPlayer collects in a list as Object.method("argument").
 */
package com.zalteza.zapr.unity.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zalteza.zapr.basesdk.Log;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZaprUnityPluginTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The message list outlives each test, so it is emptied to make indexes start at zero.
        UnityPlayer.getMessages().clear();
    }

    private List<String> messages() {
        return UnityPlayer.getMessages();
    }

    @Test
    public void videoPluginAppliesSettingsLoadsCachesAndShows() {
        ZaprVideoPlugin plugin = new ZaprVideoPlugin();
        plugin.setTestModeEnabled(true);
        plugin.setAdServerUrl("https://ads.example/video");
        // The ftp URL, and below it age 130 and gender female, are expected to be ignored; the
        // request URL keeps the earlier values, with M lowercased.
        plugin.setAdServerUrl("ftp://ignored");
        plugin.setUserInfo(25, "M");
        plugin.setUserInfo(130, "female");
        plugin.enableVideoAdCloseButton(true);
        plugin.setPreCachingEnabled(false);
        plugin.setLogLevel("DEBUG");

        plugin.loadVideoAd(activity, "unit1", "AdHandler");
        plugin.showVideoAd();
        plugin.cacheVideoAd();
        plugin.loadVideoAd(activity, "unit1", "AdHandler");
        plugin.showVideoAd();
        plugin.destroyVideoAd();
        plugin.loadVideoAd(activity, "unit1", "AdHandler");

        assertEquals(Log.LOG_LEVEL.debug, Log.getLogLevel());
        String ready = messages().get(1);
        // Seven messages are expected: one Ready across the first load, show and cache, no
        // playback messages from the show before caching, AlreadyLoaded for the repeat load, and
        // only ResponseReceived for the load after destroyVideoAd.
        assertEquals(Arrays.asList(
                "AdHandler.onZaprVideoAdResponseReceived(\"https://ads.example/video?unit=unit1&test=true&close_button=true&age=25&gender=m\")",
                ready,
                "AdHandler.onZaprVideoAdAlreadyLoaded(\"unit1\")",
                "AdHandler.onZaprVideoAdStarted(\"\")",
                "AdHandler.onZaprVideoAdFinished(\"\")",
                "AdHandler.onZaprVideoPlayerClosed(\"\")", messages().get(0)), messages());
        assertEquals(true, ready.matches("AdHandler\\.onZaprVideoAdReady\\(\"unit1-\\d+\"\\)"));
    }

    @Test
    public void rewardedPluginReportsRewardAndErrors() {
        ZaprRewardedVideoPlugin plugin = new ZaprRewardedVideoPlugin();
        // An unknown level name is expected to end at the error level.
        plugin.setLogLevel("loud");
        // An empty unit id is expected to fail with code 1 and send no request URL.
        plugin.loadVideoAd(activity, "", "Rewards");
        plugin.loadVideoAd(activity, "unit2", "Rewards");
        plugin.showVideoAd();

        assertEquals(Log.LOG_LEVEL.error, Log.getLogLevel());
        assertEquals("Rewards.onZaprRewardVideoAdError(\"1 : Ad unit id is missing\")", messages().get(0));
        // With no setters called, the URL is expected to use the ads.zapr.in default with test and
        // close button false and no age or gender.
        assertEquals("Rewards.onZaprRewardVideoAdResponseReceived(\"https://ads.zapr.in/video?unit=unit2&test=false&close_button=false\")",
                messages().get(1));
        // Index 2 is left unchecked; the reward, coins with amount 1.0, is expected between
        // Finished and PlayerClosed.
        assertEquals(Arrays.asList(
                "Rewards.onZaprRewardVideoAdStarted(\"\")",
                "Rewards.onZaprRewardVideoAdFinished(\"\")",
                "Rewards.onZaprRewardVideoAdGratified(\"coins | 1.0\")",
                "Rewards.onZaprRewardVideoPlayerClosed(\"\")"), messages().subList(3, 7));

        plugin.destroyVideoAd();
        plugin.loadVideoAd(activity, "unit2", "Rewards");
        // Unlike in the video test, the reload after destroy is expected to send a
        // ResponseReceived equal to the first and also a Ready, for nine messages.
        assertEquals(9, messages().size());
        assertEquals(messages().get(1), messages().get(7));
    }
}
