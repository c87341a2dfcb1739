/*
 * Plays MoPub's side for one banner custom event. It instantiates the event by class name, calls
 * loadBanner with an account id and a placement id, and prints every callback the shared listener
 * receives. The listener keeps the loaded view in a field so the test can click it. A second load
 * uses a non-numeric placement id.
 */
package com.mopub.mobileads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does MoPub's part for the InMobi banner: creates the custom event by its class name, loads it
 * with server extras, clicks the banner it gets, and prints what MoPub's listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class InMobiBannerExample {

    /**
     * Set only by onBannerLoaded; the click in run reads it after the first load.
     */
    private View banner;

    private final CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
        @Override
        public void onBannerLoaded(View bannerView) {
            banner = bannerView;
            System.out.println("MoPub: banner loaded, " + bannerView.getClass().getSimpleName() + " "
                    + bannerView.getLayoutParams().width + "x" + bannerView.getLayoutParams().height);
        }

        @Override
        public void onBannerFailed(MoPubErrorCode errorCode) {
            System.out.println("MoPub: banner failed, " + errorCode);
        }

        @Override
        public void onBannerClicked() {
            System.out.println("MoPub: banner clicked");
        }

        @Override
        public void onLeaveApplication() {
            System.out.println("MoPub: user left the application");
        }
    };

    private void load(String placementId) throws Exception {
        // Created reflectively through the public no-argument constructor, as MoPub does, so a
        // wrong name fails with ClassNotFoundException and a wrong type fails at the cast.
        CustomEventBanner event = (CustomEventBanner) Class.forName("com.inmobi.showcase.InMobiBannerCustomEvent").newInstance();
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("accountid", "4028cb8b2c3a0b45012c406824e800ba");
        serverExtras.put("placementid", placementId);
        System.out.println("MoPub: loadBanner with " + serverExtras);
        // Local extras are empty; only the server extras carry the ids.
        event.loadBanner(RuntimeEnvironment.getApplication(), listener, new HashMap<String, Object>(), serverExtras);
    }

    @Test
    public void run() throws Exception {
        load("1447912324502");
        // Works only if onBannerLoaded ran inside the first load call, since that is the only
        // place banner is assigned.
        banner.performClick();
        // A placement id that is not a number, showing which listener callback the event picks for
        // it.
        load("not-a-number");
    }
}
