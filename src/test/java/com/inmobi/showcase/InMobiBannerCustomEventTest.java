/*
 * Robolectric tests for InMobiBannerCustomEvent that record each listener callback in heard, in
 * order, as the banner view, an error code or the strings "clicked" and "left". They check a
 * successful load with its size and click callbacks, a missing placement id, and how each load
 * status maps to a MoPubErrorCode.
 */
package com.inmobi.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode;
import com.inmobi.ads.InMobiBanner;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InMobiBannerCustomEventTest {

    private final List<Object> heard = new ArrayList<>();
    private final CustomEventBanner.CustomEventBannerListener listener = new CustomEventBanner.CustomEventBannerListener() {
        @Override
        public void onBannerLoaded(View bannerView) {
            heard.add(bannerView);
        }

        @Override
        public void onBannerFailed(MoPubErrorCode errorCode) {
            heard.add(errorCode);
        }

        @Override
        public void onBannerClicked() {
            heard.add("clicked");
        }

        @Override
        public void onLeaveApplication() {
            heard.add("left");
        }
    };

    /**
     * The local extras map is always empty, so only serverExtras vary between tests.
     */
    private InMobiBannerCustomEvent load(Map<String, String> serverExtras) {
        InMobiBannerCustomEvent event = new InMobiBannerCustomEvent();
        event.loadBanner(RuntimeEnvironment.getApplication(), listener, new HashMap<String, Object>(), serverExtras);
        return event;
    }

    @Test
    public void loadsBannerAndReportsClicks() {
        Map<String, String> extras = new HashMap<>();
        extras.put("accountid", "acc-1");
        extras.put("placementid", "1234");
        load(extras);

        // The first callback is onBannerLoaded with the banner itself, hence the cast.
        InMobiBanner banner = (InMobiBanner) heard.get(0);
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The layout is 320 by 50 dp converted to pixels and rounded; with density 1.5 that is 480
        // by 75.
        assertEquals(Math.round(320 * density), banner.getLayoutParams().width);
        assertEquals(Math.round(50 * density), banner.getLayoutParams().height);
        banner.performClick();
        // One click yields clicked and then left, after the loaded entry.
        assertEquals("[clicked, left]", heard.subList(1, heard.size()).toString());
    }

    @Test
    public void missingPlacementFailsAsConfigurationError() {
        Map<String, String> extras = new HashMap<>();
        extras.put("accountid", "acc-1");
        load(extras);

        assertEquals(1, heard.size());
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, heard.get(0));
    }

    @Test
    public void eachInMobiStatusMapsToItsMoPubCode() {
        // Empty extras have no placement id, so this load already fails once; clear drops that
        // entry before the mapping is checked.
        InMobiBannerCustomEvent event = load(new HashMap<String, String>());
        heard.clear();
        StatusCode[] statuses = {StatusCode.INTERNAL_ERROR, StatusCode.REQUEST_INVALID, StatusCode.NETWORK_UNREACHABLE,
                StatusCode.NO_FILL, StatusCode.REQUEST_TIMED_OUT, StatusCode.SERVER_ERROR, StatusCode.REQUEST_PENDING};
        for (StatusCode status : statuses) {
            event.onAdLoadFailed(null, new InMobiAdRequestStatus(status, status.name()));
        }
        // A success call with a null banner is expected to report NETWORK_INVALID_STATE, the
        // eighth entry below.
        event.onAdLoadSucceeded(null);

        // Entries follow the order of statuses: REQUEST_INVALID becomes
        // ADAPTER_CONFIGURATION_ERROR, NETWORK_UNREACHABLE becomes NETWORK_INVALID_STATE,
        // REQUEST_TIMED_OUT becomes NETWORK_TIMEOUT and REQUEST_PENDING becomes UNSPECIFIED.
        assertEquals("[INTERNAL_ERROR, ADAPTER_CONFIGURATION_ERROR, NETWORK_INVALID_STATE, NO_FILL, NETWORK_TIMEOUT,"
                + " SERVER_ERROR, UNSPECIFIED, NETWORK_INVALID_STATE]", heard.toString());
        assertTrue(heard.get(0) instanceof MoPubErrorCode);
    }
}
