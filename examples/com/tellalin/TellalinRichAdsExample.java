/*
 * Plays the app's, Android's and web page's side for rich creatives against the loopback server.
 * show() sets a config, caches a screen, waits for the cached line, shows it and builds the
 * activity the SDK started. Each section then finds its WebView or GL surface with find and
 * replays what the page or the user would send. It prints the intents Android was asked to start
 * and the tracking hits the server logged for that section's offer. The delegate records each line
 * in heard, and await matches an exact line.
 */
package com.tellalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.userinterface.card.VpaidAdController;
import com.tellalin.stubs.AdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the app's, Android's and the web page's part for the SDK's other creatives: an MRAID
 * interstitial whose page sends each of its requests, the IMA web player, a VPAID creative, a 360°
 * video with a hotspot and an HTML end card, and a banner. It prints what the app hears, what
 * Android is asked to open, and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class TellalinRichAdsExample {

    /**
     * Every delegate line in arrival order; await searches it for an exact match.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The plain activity that caching and showing start from, and that holds the banner.
     */
    private Activity host;
    /**
     * Kept in a field so printTrackers can read its hit log.
     */
    private AdServer server;

    /**
     * One instance receives video, interstitial and banner events.
     */
    private class PrintingDelegate implements TellalinAds.VideoAd.VideoAdDelegate, TellalinAds.Interstitial.InterstitialDelegate,
            TellalinAds.Banner.BannerAdDelegate {
        private void print(String line) {
            heard.add(line);
            System.out.println("app heard: " + line);
        }

        public void videoAdCachingCompleted(String screen, boolean isRewarded, double reward) { print("cached " + screen); }
        public void videoAdCachingFailed(String screen, boolean isRewarded, String error) { print("caching failed " + error); }
        public void videoAdDisplayed(String screen, boolean isRewarded) { print("video displayed"); }
        public void videoAdFailedToShow(String screen, boolean isRewarded, String error) { print("failed to show: " + error); }
        public void videoAdClosed(String screen, boolean isRewarded) { print("video closed"); }
        public void videoAdSkipped(String screen, boolean isRewarded) { print("video skipped"); }
        public void videoAdCompleted(String screen, boolean isRewarded) { print("video completed"); }
        public void videoAdGratified(String screen, boolean isRewarded, double reward) { print("video gratified with " + reward); }
        public void interstitialCachingCompleted(String screen, boolean isRewarded, double reward) { print("cached " + screen); }
        public void interstitialCachingFailed(String screen, boolean isRewarded, String error) { print("caching failed " + error); }
        public void interstitialDisplayed(String screen, boolean isRewarded) { print("interstitial displayed"); }
        public void interstitialFailedToShow(String screen, boolean isRewarded, String error) { print("interstitial failed to show: " + error); }
        public void interstitialClosed(String screen, boolean isRewarded) { print("interstitial closed"); }
        public void interstitialSkipped(String screen, boolean isRewarded) { print("interstitial skipped"); }
        public void interstitialCompleted(String screen, boolean isRewarded) { print("interstitial completed"); }
        public void interstitialGratified(String screen, boolean isRewarded, double reward) { print("interstitial gratified"); }
        public void bannerLoaded(String zoneId) { print("banner loaded on " + zoneId); }
        public void bannerLoadFailed(String zoneId, String error) { print("banner failed on " + zoneId + ": " + error); }
    }

    /**
     * Advances the main looper's clock by millis, running the tasks due in that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 300 times, each 50 ms of looper time plus 10 ms of sleep, until heard holds
     * exactly line; it returns without failing otherwise.
     */
    private void await(String line) throws InterruptedException {
        for (int i = 0; i < 300 && !heard.contains(line); i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    /**
     * Waits on "cached " + screen, which both caching-completed callbacks print, then shows the
     * ad. It builds the activity from the next intent the application recorded, so it assumes the
     * show started exactly one activity.
     */
    private TellalinAdActivity show(String app, String screen, boolean interstitial) throws InterruptedException {
        TellalinAds.setTellalinConfig(app, "demo-key", host);
        if (interstitial) {
            TellalinAds.Interstitial.cacheNonRewarded(screen);
        } else {
            TellalinAds.VideoAd.cacheRewarded(screen);
        }
        await("cached " + screen);
        if (interstitial) {
            TellalinAds.Interstitial.showNonRewarded(screen);
        } else {
            TellalinAds.VideoAd.showRewarded(screen);
        }
        // Android only records startActivity here, so the ad activity is built from that intent
        // and idled 200 ms to lay out.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        idle(200);
        return ad;
    }

    /**
     * Depth-first search of the view tree that returns the first view of type, checking the view
     * itself before its children in order; null if none matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sends a request as the page would, and prints what Android was asked to open.
     */
    private void pageSends(TellalinAdActivity ad, WebView webView, String url) {
        // Calls the page's WebViewClient directly, as a navigation from the page would.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, url);
        idle(100);
        Intent opened = shadowOf(ad).getNextStartedActivity();
        // Some requests start from the ad activity and others through the application context, so
        // both recorded queues are checked.
        if (opened == null) {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("page sent " + url + (opened == null ? "" : "\n   -> Android opens " + opened.getAction() + " "
                + (opened.getDataString() != null ? opened.getDataString() : "") + (opened.getType() != null ? " " + opened.getType() : "")));
    }

    /**
     * Sleeps 400 ms so tracking requests can reach the server, then prints the /track/ GETs whose
     * line contains offer.
     */
    private void printTrackers(String offer) throws InterruptedException {
        Thread.sleep(400);
        for (String hit : server.getHits()) {
            if (hit.startsWith("GET /track/") && hit.contains(offer)) {
                System.out.println("   server: " + hit);
            }
        }
    }

    @Test
    public void run() throws Exception {
        server = new AdServer().start();
        System.setProperty(AdManager.SERVER_PROPERTY, server.getBaseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every media source reports 10000 ms, so an 11 s idle outlasts a clip.
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        // The device: a phone with telephony, an accelerometer and shared storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState("mounted");
        // Telephony support and an accelerometer are added so the call, text and motion requests
        // below are not turned down for missing hardware.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PrintingDelegate delegate = new PrintingDelegate();
        TellalinAds.VideoAd.setDelegate(delegate);
        TellalinAds.Interstitial.setDelegate(delegate);
        TellalinAds.Banner.setDelegate(delegate);

        System.out.println("-- MRAID interstitial");
        TellalinAdActivity ad = show("demo-app", "pause", true);
        WebView page = find(ad.getWindow().getDecorView(), WebView.class);
        // The page is marked loaded before it sends anything, since the shadow does not finish
        // loads by itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        idle(100);
        String base = server.getBaseUrl();
        // One request of each kind the page can send: open a URL, call, text, mail, share,
        // WhatsApp, calendar event, play video and audio, store a picture, open the camera, and
        // start and stop motion.
        String[] requests = {"mraid://open?url=" + base + "/track/sale-landing", "tel:+15550100", "sms:+15550100",
                "mailto:sales@example.com?subject=Summer%20sale&body=Tell%20me%20more", "share:body=Look%20at%20this",
                "whatsapp:body=Look%20at%20this", "mraid://createCalendarEvent?eventJSON=" + android.net.Uri.encode(
                "{\"description\":\"Summer sale\",\"location\":\"Shop\",\"start\":\"2026-12-24T10:00-05:00\",\"end\":\"2026-12-24T12:00-05:00\"}"),
                "mraid://playVideo?uri=" + base + "/creatives/sale.mp4", "mraid://playAudio?uri=" + base + "/creatives/sale.mp4",
                "mraid://storePicture?uri=" + base + "/creatives/end-card.png",
                "mraid://openCamera", "mraid://startMotion", "mraid://stopMotion"};
        for (String request : requests) {
            pageSends(ad, page, request);
            if (request.equals("mraid://startMotion")) {
                // Two accelerometer readings on x, 0 then 40, at 1 s and 3 s (1,000,000,000 and
                // 3,000,000,000 ns), so the change and the interval both reach the listener.
                for (int i = 0; i < 2; i++) {
                    SensorEvent shake = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                            .setValues(new float[] {i * 40f, 0f, 0f}).setTimestamp(1000000000L + i * 2000000000L).build();
                    shadowOf(sensors).sendSensorEventToListeners(shake);
                }
                idle(100);
                // The SDK answers motion by loading a URL into the page, so the last loaded URL
                // shows what the page received.
                System.out.println("   the user moves the phone -> page gets " + shadowOf(page).getLastLoadedUrl());
            }
            if (request.startsWith("mraid://storePicture")) {
                // Saving the picture happens off the main thread, so this waits before listing the
                // Pictures/TellalinAd directory.
                Thread.sleep(500);
                java.io.File pictures = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES), "TellalinAd");
                System.out.println("   saved pictures: " + java.util.Arrays.toString(pictures.list()));
            }
        }
        pageSends(ad, page, "mraid://close");
        await("interstitial closed");
        printTrackers("offer=9003");

        System.out.println("-- IMA web player");
        ad = show("ima-app", "ima", false);
        page = find(ad.getWindow().getDecorView(), WebView.class);
        // The IMA wrapper's callbacks in order: prepared, loaded, started, all ads completed.
        for (String event : new String[] {"pokktbridge://wrapperPrepared", "pokktbridge://adEvent?params=loaded",
                "pokktbridge://adEvent?params=start", "pokktbridge://adEvent?params=allAdsCompleted"}) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, event);
            idle(100);
            System.out.println("page sent " + event + ", player ran: " + shadowOf(page).getLastEvaluatedJavascript());
        }
        // The reward value is part of the awaited line, so a different reward leaves this waiting
        // until it times out.
        await("video gratified with 20.0");
        printTrackers("offer=6002");

        System.out.println("-- VPAID");
        ad = show("vpaid-app", "vpaid", false);
        page = find(ad.getWindow().getDecorView(), WebView.class);
        // The creative talks through this bridge, so calling onEvent replays its VPAID events.
        VpaidAdController bridge = (VpaidAdController) shadowOf(page).getJavascriptInterface(VpaidAdController.BRIDGE);
        System.out.println("page loaded the creative: " + shadowOf(page).getLastLoadDataWithBaseURL().data.contains("vpaid.js"));
        for (String event : new String[] {"AdStarted", "AdClickThru", "AdVideoComplete"}) {
            bridge.onEvent(event, "");
            idle(100);
            // Only AdClickThru is expected to start an activity.
            Intent opened = shadowOf(ad).getNextStartedActivity();
            System.out.println("creative reported " + event + (opened == null ? "" : "\n   -> Android opens " + opened.getDataString()));
        }
        await("video closed");

        System.out.println("-- 360° video with a hotspot and an HTML end card");
        ad = show("vr-app", "vr", false);
        // The GL surface is added after the fragment starts, so this polls up to 50 times at 100
        // ms.
        for (int i = 0; i < 50 && find(ad.getWindow().getDecorView(), android.opengl.GLSurfaceView.class) == null; i++) {
            idle(100);
        }
        Thread.sleep(500);
        idle(1000);
        View surface = find(ad.getWindow().getDecorView(), android.opengl.GLSurfaceView.class);
        // Taps the center of the surface; the hotspot is expected there.
        float x = surface.getWidth() / 2f;
        float y = surface.getHeight() / 2f;
        // Down and up at the same point, 10 ms apart, form a tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(ad).getNextStartedActivity();
        System.out.println("tap on the hotspot in a " + surface.getWidth() + "x" + surface.getHeight() + " view opens "
                + (opened == null ? "nothing" : opened.getDataString()));
        // Resumes the player fragment by hand so playback runs while looper time is advanced.
        ad.getFragmentManager().getFragments().get(0).onResume();
        // 11 s covers the 10000 ms clip so the end card can follow.
        idle(11000);
        await("video completed");
        // The end card's WebView appears after completion, so this polls up to 20 times at 100 ms.
        for (int i = 0; i < 20 && find(ad.getWindow().getDecorView(), WebView.class) == null; i++) {
            idle(100);
        }
        page = find(ad.getWindow().getDecorView(), WebView.class);
        System.out.println("HTML end card shows the page prefetched during the video: "
                + shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // Finishes the load with the page's own base URL so the client treats the end card as
        // ready.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        pageSends(ad, page, base + "/track/html-card-landing");
        pageSends(ad, page, "mraid://close");
        await("video closed");
        printTrackers("offer=6003");

        System.out.println("-- banner");
        TellalinBannerView banner = new TellalinBannerView(host);
        TellalinAds.setTellalinConfig("demo-app", "demo-key", host);
        TellalinAds.Banner.loadBanner("home", banner);
        await("banner loaded on home");
        WebView bannerPage = banner.getWebView();
        shadowOf(bannerPage).getWebViewClient().onPageFinished(bannerPage, "about:blank");
        // Calls the client through the WebView itself; the banner's click should start a view
        // intent on the application.
        bannerPage.getWebViewClient().shouldOverrideUrlLoading(bannerPage, base + "/track/banner-landing?offer=8001");
        System.out.println("banner click opens " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        TellalinAds.Banner.destroy(banner);
        // Prints the banner's WebView after destroy to show whether the banner released it.
        System.out.println("banner destroyed, web view left: " + banner.getWebView());
        printTrackers("offer=8001");
        // Prints the reports Moat recorded across all sections.
        System.out.println("Moat: " + MoatAnalytics.getReports());
        server.stop();
    }
}
