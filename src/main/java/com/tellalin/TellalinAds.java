/*
 * Static facade the host app calls. The static calls keep no state of their own: each forwards to
 * the AdManager singleton, Store or Logger, building an AdConfig from a screen name, a rewarded
 * flag and a format where an ad is requested. Nested classes group the calls by ad type. Video and
 * interstitial ads are cached and shown by screen name, and banners load into a given view.
 * Out-stream ads build a fragment around the host's view and attach it only when AdManager accepts
 * the request.
 */
package com.tellalin;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamVideoType;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.TellalinAdViewConfig;
import com.tellalin.sdk.userinterface.view.fragment.ListOutStreamAdFragment;
import com.tellalin.sdk.userinterface.view.fragment.ViewGroupOutStreamAdFragment;
import com.tellalin.sdk.userinterface.view.fragment.WebViewOutStreamAdFragment;

/**
 * The app's way into the SDK: configuration first, then caching and showing ads per screen.
 * Results reach the delegates the app sets, on the main thread.
 */
public class TellalinAds {

    /**
     * Forwards the app id, security key and activity to AdManager.init unchanged; empty or null
     * values are not checked here.
     */
    public static void setTellalinConfig(String appId, String securityKey, Activity activity) {
        AdManager.getInstance().init(appId, securityKey, activity);
    }

    public static void setThirdPartyUserId(String userId) {
        // The id is stored through Store, which is built from AdManager's application context
        // rather than a context the caller passes.
        Store.getInstance(AdManager.getInstance().getApplicationContext()).setThirdPartyUserId(userId);
    }

    public static void setDataAccessConsent(ConsentInfo consentInfo) {
        AdManager.getInstance().setDataAccessConsent(consentInfo);
    }

    public static void setAdPlayerViewConfig(TellalinAdViewConfig config) {
        AdManager.getInstance().setAdPlayerViewConfig(config);
    }

    public static class Debugging {

        public static void shouldDebug(Context context, boolean debug) {
            Logger.setShouldLog(debug);
        }
    }

    /**
     * GDPR state as the app knows it: data access is restricted where GDPR applies and no consent
     * is available.
     */
    public static class ConsentInfo {

        private boolean gdprApplicable;
        private boolean gdprConsentAvailable;

        public void setGDPRApplicable(boolean gdprApplicable) {
            this.gdprApplicable = gdprApplicable;
        }

        public void setGDPRConsentAvailable(boolean gdprConsentAvailable) {
            this.gdprConsentAvailable = gdprConsentAvailable;
        }

        /**
         * For example, applicable true with consent false gives true, and applicable true with
         * consent true gives false; applicable false always gives false. A new ConsentInfo, with
         * both flags false, is not restricted.
         */
        public boolean isGDPRRestricted() {
            return gdprApplicable && !gdprConsentAvailable;
        }
    }

    public static class VideoAd {

        /**
         * Each callback names the screen and the rewarded flag, so one delegate can serve every
         * screen; only caching-completed and gratified carry a reward amount.
         */
        public interface VideoAdDelegate {
            void videoAdCachingCompleted(String screen, boolean isRewarded, double reward);

            void videoAdCachingFailed(String screen, boolean isRewarded, String errorMessage);

            void videoAdDisplayed(String screen, boolean isRewarded);

            void videoAdFailedToShow(String screen, boolean isRewarded, String errorMessage);

            void videoAdClosed(String screen, boolean isRewarded);

            void videoAdSkipped(String screen, boolean isRewarded);

            void videoAdCompleted(String screen, boolean isRewarded);

            void videoAdGratified(String screen, boolean isRewarded, double reward);
        }

        public static void setDelegate(VideoAdDelegate delegate) {
            AdManager.getInstance().setVideoAdDelegate(delegate);
        }

        /**
         * The video calls differ only in the rewarded flag. Since AdConfig equality compares
         * screen, flag and format, cacheRewarded and showRewarded for the same screen build equal
         * requests.
         */
        public static void cacheRewarded(String screen) {
            AdManager.getInstance().cacheAd(new AdConfig(screen, true, AdFormat.VIDEO.getValue()));
        }

        public static void cacheNonRewarded(String screen) {
            AdManager.getInstance().cacheAd(new AdConfig(screen, false, AdFormat.VIDEO.getValue()));
        }

        public static void showRewarded(String screen) {
            AdManager.getInstance().showAd(new AdConfig(screen, true, AdFormat.VIDEO.getValue()));
        }

        public static void showNonRewarded(String screen) {
            AdManager.getInstance().showAd(new AdConfig(screen, false, AdFormat.VIDEO.getValue()));
        }
    }

    public static class Interstitial {

        public interface InterstitialDelegate {
            void interstitialCachingCompleted(String screen, boolean isRewarded, double reward);

            void interstitialCachingFailed(String screen, boolean isRewarded, String errorMessage);

            void interstitialDisplayed(String screen, boolean isRewarded);

            void interstitialFailedToShow(String screen, boolean isRewarded, String errorMessage);

            void interstitialClosed(String screen, boolean isRewarded);

            void interstitialSkipped(String screen, boolean isRewarded);

            void interstitialCompleted(String screen, boolean isRewarded);

            void interstitialGratified(String screen, boolean isRewarded, double reward);
        }

        public static void setDelegate(InterstitialDelegate delegate) {
            AdManager.getInstance().setInterstitialDelegate(delegate);
        }

        /**
         * Interstitials can be requested here only as non-rewarded, so isRewarded in these
         * callbacks comes from a config built with false.
         */
        public static void cacheNonRewarded(String screen) {
            AdManager.getInstance().cacheAd(new AdConfig(screen, false, AdFormat.INTERSTITIAL.getValue()));
        }

        public static void showNonRewarded(String screen) {
            AdManager.getInstance().showAd(new AdConfig(screen, false, AdFormat.INTERSTITIAL.getValue()));
        }
    }

    public static class Banner {

        /**
         * Banner callbacks carry a zone id rather than the screen string that loadBanner takes.
         */
        public interface BannerAdDelegate {
            void bannerLoaded(String zoneId);

            void bannerLoadFailed(String zoneId, String error);
        }

        public static void setDelegate(BannerAdDelegate delegate) {
            AdManager.getInstance().setBannerAdDelegate(delegate);
        }

        /**
         * Caches a banner for the screen and shows it in the view.
         */
        public static void loadBanner(String screen, TellalinBannerView view) {
            AdManager.getInstance().loadBanner(new AdConfig(screen, false, AdFormat.BANNER.getValue()), view);
        }

        public static void destroy(TellalinBannerView view) {
            AdManager.getInstance().destroyBanner(view);
        }
    }

    /**
     * Out-stream video: a cached non-rewarded video of the screen plays inside the app's own
     * screen, in a view group, a list row or a web page's ad slot, while it is mostly visible.
     */
    public static class OSAds {

        public interface OSAdsDelegate {
            void osAdCompleted(String campaignId);

            void osAdClosed(String campaignId);

            void osAdFailed(String campaignId, String error);
        }

        /**
         * Out-stream requests always use a non-rewarded video config marked IN_FEED. Because
         * equals ignores outStreamVideoType, this config equals the one cacheNonRewarded builds
         * for the same screen.
         */
        private static AdConfig outStreamConfig(String screen) {
            AdConfig config = new AdConfig(screen, false, AdFormat.VIDEO.getValue());
            config.outStreamVideoType = OutStreamVideoType.IN_FEED;
            return config;
        }

        public static void showInViewGroup(String screen, Activity activity, ViewGroup container, OSAdsDelegate delegate) {
            ViewGroupOutStreamAdFragment fragment = new ViewGroupOutStreamAdFragment();
            fragment.setup(container, activity);
            // The fragment is set up with the container before the request, and the ad view is
            // added only when startOutStream returns true.
            if (AdManager.getInstance().startOutStream(outStreamConfig(screen), fragment, delegate)) {
                fragment.addAdView();
            }
        }

        public static void showInList(String screen, Activity activity, ListView listView, int position, OSAdsDelegate delegate) {
            ListOutStreamAdFragment fragment = new ListOutStreamAdFragment();
            fragment.setup(listView, activity, position);
            if (AdManager.getInstance().startOutStream(outStreamConfig(screen), fragment, delegate)) {
                // The list's adapter is wrapped only after AdManager accepts; the row position was
                // already given to the fragment in setup.
                fragment.wrapAdapter();
            }
        }

        public static void showInWebView(String screen, Activity activity, WebView webView, OSAdsDelegate delegate) {
            WebViewOutStreamAdFragment fragment = new WebViewOutStreamAdFragment();
            // Unlike the other two, this fragment gets no setup before the request; the activity
            // and web view reach it through initAgent only when startOutStream returns true.
            if (AdManager.getInstance().startOutStream(outStreamConfig(screen), fragment, delegate)) {
                fragment.initAgent(activity, webView);
            }
        }
    }
}
