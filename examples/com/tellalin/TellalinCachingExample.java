/*
 * Plays the app's side of ad caching against the loopback server. One delegate is registered for
 * both videos and interstitials and counts each callback it receives. The test then switches
 * between app configurations whose mediation responses differ, issues cache requests and waits for
 * the callback count to reach a running total. Because each await(n) is cumulative, each stage
 * adds exactly the callbacks it expects. At the end it prints every request the server logged.
 */
package com.tellalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellalin.sdk.AdManager;
import com.tellalin.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the app's part: configures the SDK against the loopback ad server and caches ads for four
 * apps whose mediation responses differ, printing what the delegates hear and what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class TellalinCachingExample {

    /**
     * Cumulative count of delegate callbacks; await compares against this total and never resets
     * it.
     */
    private int calls;

    /**
     * Implements both delegate interfaces, so a single instance is registered for video and
     * interstitial events.
     */
    private class PrintingDelegate implements TellalinAds.VideoAd.VideoAdDelegate, TellalinAds.Interstitial.InterstitialDelegate {
        private void print(String line) {
            calls++;
            System.out.println("app heard: " + line);
        }

        public void videoAdCachingCompleted(String screen, boolean isRewarded, double reward) { print("video cached on " + screen + (isRewarded ? ", rewarded " : ", value ") + reward); }
        public void videoAdCachingFailed(String screen, boolean isRewarded, String error) { print("video caching failed on " + screen + ": " + error); }
        public void videoAdDisplayed(String screen, boolean isRewarded) { print("video displayed on " + screen); }
        public void videoAdFailedToShow(String screen, boolean isRewarded, String error) { print("video failed to show on " + screen + ": " + error); }
        public void videoAdClosed(String screen, boolean isRewarded) { print("video closed on " + screen); }
        public void videoAdSkipped(String screen, boolean isRewarded) { print("video skipped on " + screen); }
        public void videoAdCompleted(String screen, boolean isRewarded) { print("video completed on " + screen); }
        public void videoAdGratified(String screen, boolean isRewarded, double reward) { print("video gratified on " + screen + " with " + reward); }
        public void interstitialCachingCompleted(String screen, boolean isRewarded, double reward) { print("interstitial cached on " + screen); }
        public void interstitialCachingFailed(String screen, boolean isRewarded, String error) { print("interstitial caching failed on " + screen + ": " + error); }
        public void interstitialDisplayed(String screen, boolean isRewarded) { print("interstitial displayed on " + screen); }
        public void interstitialFailedToShow(String screen, boolean isRewarded, String error) { print("interstitial failed to show on " + screen + ": " + error); }
        public void interstitialClosed(String screen, boolean isRewarded) { print("interstitial closed on " + screen); }
        public void interstitialSkipped(String screen, boolean isRewarded) { print("interstitial skipped on " + screen); }
        public void interstitialCompleted(String screen, boolean isRewarded) { print("interstitial completed on " + screen); }
        public void interstitialGratified(String screen, boolean isRewarded, double reward) { print("interstitial gratified on " + screen); }
    }

    /**
     * Polls up to 400 times, each a main-looper idle plus 20 ms of real sleep (about 8 s), until
     * calls reaches count; it returns quietly if it never does.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 400 && calls < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().start();
        // Points the SDK at the loopback server through the system property it reads.
        System.setProperty(AdManager.SERVER_PROPERTY, server.getBaseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrintingDelegate delegate = new PrintingDelegate();
        TellalinAds.VideoAd.setDelegate(delegate);
        TellalinAds.Interstitial.setDelegate(delegate);
        TellalinAds.Debugging.shouldDebug(activity, false);

        System.out.println("-- demo-app: two video networks and an interstitial network");
        // Each setTellalinConfig call switches the app id, and each app id maps to its own
        // mediation response on the server.
        TellalinAds.setTellalinConfig("demo-app", "demo-key", activity);
        TellalinAds.setThirdPartyUserId("player-1");
        TellalinAds.VideoAd.cacheRewarded("level-end");
        TellalinAds.VideoAd.cacheNonRewarded("main-menu");
        TellalinAds.Interstitial.cacheNonRewarded("pause");
        // Three cache requests, so three callbacks take the count to 3.
        await(3);
        // The same rewarded screen cached again; callback 4 shows how a repeat request is
        // answered.
        TellalinAds.VideoAd.cacheRewarded("level-end");
        await(4);

        System.out.println("-- failing-app: the first network answers 404");
        // Callback 5 should show whether a 404 from the first network fails the request or falls
        // through to another network.
        TellalinAds.setTellalinConfig("failing-app", "demo-key", activity);
        TellalinAds.VideoAd.cacheRewarded("shop");
        await(5);

        System.out.println("-- slow-app: the first network passes its 1 s caching timeout");
        TellalinAds.setTellalinConfig("slow-app", "demo-key", activity);
        TellalinAds.VideoAd.cacheRewarded("bonus");
        await(6);

        System.out.println("-- malformed-app and empty-app");
        // Callbacks 7 and 8 show how a response the SDK cannot parse and a response with no
        // networks are reported.
        TellalinAds.setTellalinConfig("malformed-app", "demo-key", activity);
        TellalinAds.VideoAd.cacheRewarded("broken");
        await(7);
        TellalinAds.setTellalinConfig("empty-app", "demo-key", activity);
        TellalinAds.Interstitial.cacheNonRewarded("nothing");
        await(8);

        // A fixed 3 s wait lets requests sent after the last callback reach the server before the
        // log is printed.
        Thread.sleep(3000);
        System.out.println("-- the server received:");
        for (String hit : server.getHits()) {
            System.out.println("   " + hit);
        }
        server.stop();
    }
}
