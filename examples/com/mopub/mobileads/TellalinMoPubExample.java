/*
 * Plays MoPub's side for the banner, interstitial and rewarded-video custom events, each created
 * by class name with its own server extras. Every listener callback goes through moPubHears, which
 * increments a counter. await then waits on that counter, so each await(n) expects the nth
 * callback since the start of the run. The main looper is advanced in virtual time while the
 * thread sleeps briefly to let background work progress. android() builds the activity the SDK
 * asked to start. The media player shadow reports 6-second clips, so idling 7 s lets a shown video
 * finish.
 */
package com.mopub.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mopub.common.MoPub;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.models.Store;
import com.tellalin.stubs.AdServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does MoPub's part for the three Tellalin custom events: creates each by its class name, loads it
 * with server extras (and the banner's local size extras), shows what was loaded, and prints what
 * MoPub receives; then the same loads without credentials. Android's part plays the shown ads.
 */
@RunWith(RobolectricTestRunner.class)
public class TellalinMoPubExample {

    /**
     * Host activity passed to every load call.
     */
    private Activity activity;
    /**
     * Running count of listener callbacks; only moPubHears changes it and only await reads it.
     */
    private int events;

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due in that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 300 times, each 50 ms of looper time plus 10 ms of real sleep, until the
     * callback count reaches count; it returns without failing if the count is never reached.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && events < count; i++) {
            idle(50);
            Thread.sleep(10);
        }
    }

    private void moPubHears(String line) {
        events++;
        System.out.println("MoPub: " + line);
    }

    /**
     * Builds the server extras a MoPub line item would send. With credentials false, the app id
     * and key are left out, while the screen, user id and debug flag stay.
     */
    private static Map<String, String> extras(String app, String screen, boolean credentials) {
        Map<String, String> extras = new HashMap<>();
        if (credentials) {
            extras.put("TELLALIN_APP_ID", app);
            extras.put("TELLALIN_SEC_KEY", "demo-key");
        }
        extras.put("TELLALIN_SCREEN_NAME", screen);
        extras.put("TELLALIN_THIRD_PARTY_USERID", "player-7");
        extras.put("TELLALIN_DEBUG", "false");
        return extras;
    }

    /**
     * Android builds the ad activity the SDK started; the ad plays to the end or its page closes.
     */
    private TellalinAdActivity android() {
        // Takes the intent the SDK passed to startActivity and builds that activity through
        // create, start and resume. Android only records the intent, so nothing runs until this is
        // built.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        idle(200);
        return ad;
    }

    private final CustomEventBanner.CustomEventBannerListener bannerListener = new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) { moPubHears("banner loaded, " + bannerView.getClass().getSimpleName()); }
        public void onBannerFailed(MoPubErrorCode errorCode) { moPubHears("banner failed, " + errorCode); }
        public void onBannerClicked() { moPubHears("banner clicked"); }
        public void onLeaveApplication() { moPubHears("left the application"); }
    };

    private final CustomEventInterstitial.CustomEventInterstitialListener interstitialListener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
        public void onInterstitialLoaded() { moPubHears("interstitial loaded"); }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { moPubHears("interstitial failed, " + errorCode); }
        public void onInterstitialShown() { moPubHears("interstitial shown"); }
        public void onInterstitialDismissed() { moPubHears("interstitial dismissed"); }
    };

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer().start();
        System.setProperty(AdManager.SERVER_PROPERTY, server.getBaseUrl());
        // Every media source the shadow player opens reports a 6000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(6000, 100);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // GDPR applies and consent is withheld, so the first banner load shows whether the
        // restriction reaches the SDK.
        MoPub.getPersonalInformationManager().setGdprApplies(true);
        MoPub.getPersonalInformationManager().setConsentGranted(false);

        System.out.println("-- banner");
        CustomEventBanner banner = (CustomEventBanner) Class.forName("com.mopub.mobileads.TellalinMoPubCustomBanner").newInstance();
        Map<String, Object> size = new HashMap<>();
        // MoPub passes the ad size as local extras under these keys; here 320 by 50.
        size.put("com_mopub_ad_width", 320);
        size.put("com_mopub_ad_height", 50);
        banner.loadBanner(activity, bannerListener, size, extras("demo-app", "home", true));
        // Expects callback 1, the first banner result.
        await(1);
        System.out.println("consent reached the SDK: data access restricted = "
                + AdManager.getInstance().getDataAccessConsent().isGDPRRestricted());
        // Invalidated before the second load, so that load starts from a released banner.
        banner.onInvalidate();
        System.out.println("banner invalidated");
        // The same load without app id and key; callback 2 shows how missing credentials are
        // reported.
        banner.loadBanner(activity, bannerListener, size, extras("demo-app", "home", false));
        await(2);

        System.out.println("-- interstitial: a video when one is cached");
        // Consent is granted from here on, before the interstitial loads.
        MoPub.getPersonalInformationManager().setConsentGranted(true);
        CustomEventInterstitial interstitial = (CustomEventInterstitial) Class.forName(
                "com.mopub.mobileads.TellalinMoPubCustomInterstitial").newInstance();
        interstitial.loadInterstitial(activity, interstitialListener, new HashMap<String, Object>(), extras("feed-app", "level", true));
        // Expects callback 3, the interstitial load result.
        await(3);
        interstitial.showInterstitial();
        android();
        // 7 s of looper time outlasts the 6000 ms clip, so the video can finish and the ad close.
        idle(7000);
        // Expects two more callbacks, 4 and 5, from the show and the dismissal.
        await(5);

        System.out.println("-- interstitial: falls back to an HTML interstitial when no video caches");
        interstitial = (CustomEventInterstitial) Class.forName("com.mopub.mobileads.TellalinMoPubCustomInterstitial").newInstance();
        // A different app whose response yields an HTML interstitial instead of a video.
        interstitial.loadInterstitial(activity, interstitialListener, new HashMap<String, Object>(), extras("html-app", "menu", true));
        await(6);
        interstitial.showInterstitial();
        TellalinAdActivity ad = android();
        // Finds the close button by tag and takes child 0 of the button's parent as the ad page;
        // page stays null if no button is present.
        WebView page = ad.getWindow().getDecorView().findViewWithTag("tellalin_tag_img_btn_close") == null ? null
                : (WebView) ((android.view.ViewGroup) ad.getWindow().getDecorView().findViewWithTag("tellalin_tag_img_btn_close")
                .getParent()).getChildAt(0);
        // Reports the page as loaded, since the shadow WebView does not finish a load on its own.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        ad.getWindow().getDecorView().findViewWithTag("tellalin_tag_img_btn_close").performClick();
        // Three callbacks, 6 to 8, cover load, show and dismissal of the HTML interstitial.
        await(8);

        System.out.println("-- rewarded video");
        CustomEventRewardedVideo rewarded = (CustomEventRewardedVideo) Class.forName(
                "com.mopub.mobileads.TellalinMoPubCustomRewardedVideo").newInstance();
        Map<String, String> rewardedExtras = extras("feed-app", "bonus", true);
        // Rewarded-only extras: a 4-second skip time and the reward name.
        rewardedExtras.put("TELLALIN_SKIP_TIME", "4");
        rewardedExtras.put("TELLALIN_REWARD_NAME", "gems");
        System.out.println("initialised: " + rewarded.checkAndInitializeSdk(activity, new HashMap<String, Object>(), rewardedExtras));
        rewarded.loadWithSdkInitialized(activity, new HashMap<String, Object>(), rewardedExtras);
        // The rewarded path uses no listener field, so this polls hasVideoAvailable with the same
        // 300-step limit as await.
        for (int i = 0; i < 300 && !rewarded.hasVideoAvailable(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        System.out.println("video available: " + rewarded.hasVideoAvailable() + ", skip time set: "
                + AdManager.getInstance().getAdPlayerViewConfig().getDefaultSkipTime());
        rewarded.showVideo();
        android();
        idle(7000);
        // Rewarded callbacks go to MoPubRewardedVideoManager, so this waits for it to record four
        // events.
        for (int i = 0; i < 100 && MoPubRewardedVideoManager.getEvents().size() < 4; i++) {
            idle(50);
            Thread.sleep(10);
        }
        // A fresh instance with credentials removed, to show what checkAndInitializeSdk returns
        // without them.
        System.out.println("without credentials the SDK is not initialised: " + ((CustomEventRewardedVideo) Class.forName(
                "com.mopub.mobileads.TellalinMoPubCustomRewardedVideo").newInstance()).checkAndInitializeSdk(activity,
                new HashMap<String, Object>(), extras("feed-app", "bonus", false)));
        // Reads back the third-party user id the extras carried, as stored by the SDK.
        System.out.println("third-party user id stored: " + Store.getInstance(activity).getThirdPartyUserId());
        server.stop();
    }
}
