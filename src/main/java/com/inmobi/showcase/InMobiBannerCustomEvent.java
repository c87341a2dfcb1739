/*
 * Adapts an InMobi banner to the MoPub custom-event banner contract. loadBanner reads the account
 * and placement ids from the server extras as JSON and builds an InMobiBanner for that placement,
 * sized 320x50 dp with auto-refresh and animation off. It tags the request with mediation extras
 * and starts a load. The instance registers itself as the banner's listener, so InMobi callbacks
 * reach the overridden methods, which log and pass load results, clicks and leave-application
 * events to the MoPub listener stored by loadBanner. loadBanner must therefore run before any
 * callback arrives.
 */
package com.inmobi.showcase;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiBannerCustomEvent extends CustomEventBanner implements InMobiBanner.BannerAdListener {

    private static final String TAG = InMobiBannerCustomEvent.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; it is set to true on the first loadBanner call
     * and only checked there.
     */
    private static boolean isAppInitialized = false;
    /**
     * Built from the server extras in loadBanner; it is not reused after parsing.
     */
    private JSONObject serverParams;
    private InMobiBanner imbanner;
    /**
     * Stays empty if the "accountid" key is missing, and it is only logged.
     */
    private String accountId = "";
    private CustomEventBannerListener mBannerListener;
    /**
     * Stays -1 if parsing fails before "placementid" is read, and that value is still passed to
     * the InMobiBanner constructor.
     */
    private long placementId = -1;

    /**
     * Ad has been dismissed, and control has returned to your application.
     *
     * @param inMobiBanner
     */
    @Override
    public void onAdDismissed(InMobiBanner inMobiBanner) {
        Log.v(TAG, "Ad Dismissed");
    }

    /**
     * Ad served is being shown to user.
     *
     * @param inMobiBanner
     */
    @Override
    public void onAdDisplayed(InMobiBanner inMobiBanner) {
        Log.v(TAG, "Ad displayed");
    }

    /**
     * Called when the user interacts with the ad.
     *
     * @param banner
     * @param map
     */

    @Override
    public void onAdInteraction(InMobiBanner banner, Map<Object, Object> map) {
        Log.v(TAG, "Ad interaction");
        // Forwards the interaction to MoPub as a banner click.
        mBannerListener.onBannerClicked();
    }

    /**
     * Called when the ad request failed, with the failure status.
     *
     * @param inMobiBanner
     * @param inMobiAdRequestStatus
     */
    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Log.v(TAG, "Ad failed to load : " + inMobiAdRequestStatus.getMessage());
        if (mBannerListener != null) {
            // Each listed InMobi status maps to one MoPub error code, for example
            // REQUEST_TIMED_OUT becomes NETWORK_TIMEOUT; any status not listed falls through to
            // UNSPECIFIED.
            if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR) {
                mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            } else if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.REQUEST_INVALID) {
                mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            } else if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE) {
                mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            } else if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                mBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
            } else if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT) {
                mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_TIMEOUT);
            } else if (inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.SERVER_ERROR) {
                mBannerListener.onBannerFailed(MoPubErrorCode.SERVER_ERROR);
            } else {
                mBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
            }
        }
    }

    /**
     * Inmobi banner has been loaded.
     *
     * @param inMobiBanner
     */
    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
        Log.d(TAG, "InMobi banner ad loaded successfully.");
        // With no stored listener the result is dropped.
        if (mBannerListener != null) {
            // A null banner is reported as a NETWORK_INVALID_STATE failure rather than handed to
            // onBannerLoaded.
            if (inMobiBanner != null) {
                mBannerListener.onBannerLoaded(inMobiBanner);
            } else {
                mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
            }
        }
    }

    /**
     * Called when the user gets rewarded.
     *
     * @param banner
     * @param map
     */

    @Override
    public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> map) {
        Log.v(TAG, "Ad rewarded");
    }

    /**
     * Signals that user left application to visit app store/offsite browser.
     *
     * @param inMobiBanner
     */
    @Override
    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
        Log.v(TAG, "User left applicaton");
        // Forwards the leave-application event so MoPub can track it.
        mBannerListener.onLeaveApplication();
    }

    /**
     * Parses the ids, then configures and loads the banner; the outcome comes back asynchronously
     * through onAdLoadSucceeded or onAdLoadFailed.
     */
    @Override
    protected void loadBanner(Context context, final CustomEventBannerListener mBannerListener, Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {
        this.mBannerListener = mBannerListener;
        try {
            // The extras map becomes JSON, and getString/getLong throw JSONException on a missing
            // key. Fields assigned before the throw keep their new values, and the rest keep their
            // old ones.
            serverParams = new JSONObject(serverExtras);
            accountId = serverParams.getString("accountid");
            placementId = serverParams.getLong("placementid");
            Log.d(TAG, String.valueOf(placementId));
            Log.d(TAG, accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!isAppInitialized) {
            isAppInitialized = true;
        }
        imbanner = new InMobiBanner(context, placementId);

        imbanner.setListener(this);
        // With auto-refresh off, a new ad is fetched only by another load() call.
        imbanner.setEnableAutoRefresh(false);
        imbanner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
        // The display density is read so the dp size below can be turned into pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // These extras tag the request as coming through the MoPub adapter, along with an adapter
        // version string.
        Map<String, String> map = new HashMap<String, String>();
        map.put("tp", "c_mopub");
        map.put("tp-ver", "5.0.0");

        imbanner.setExtras(map);

        // 320x50 dp scaled by density, for example density 2.0 gives 640x100 px and 1.5 gives
        // 480x75 px.
        imbanner.setLayoutParams(new LinearLayout.LayoutParams(Math.round(320 * metrics.density),
                Math.round(50 * metrics.density)));

        imbanner.load();
    }

    /**
     * Empty, so nothing is released when MoPub invalidates this event.
     */
    @Override
    protected void onInvalidate() {
    }

}
