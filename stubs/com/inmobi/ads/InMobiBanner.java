// Stand-in for InMobi's banner view. load() answers from its input: a placement id that is not
// positive gives REQUEST_INVALID, any other loads. A click reports an interaction and leaving the
// app, as opening the landing page does.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends FrameLayout {

    public enum AnimationType {
        ANIMATION_OFF,
        ROTATE_HORIZONTAL_AXIS,
        ANIMATION_ALPHA
    }

    public interface BannerAdListener {

        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);

        void onUserLeftApplication(InMobiBanner banner);
    }

    private final long placementId;
    private BannerAdListener listener;
    private boolean autoRefresh = true;
    private AnimationType animationType = AnimationType.ROTATE_HORIZONTAL_AXIS;
    private Map<String, String> extras = new HashMap<>();

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    Map<Object, Object> params = new HashMap<>();
                    params.put("placementId", InMobiBanner.this.placementId);
                    listener.onAdInteraction(InMobiBanner.this, params);
                    listener.onUserLeftApplication(InMobiBanner.this);
                }
            }
        });
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Stored but never read in this stub; the InMobi SDK uses it to reload the banner on a timer.
     */
    public void setEnableAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void load() {
        if (listener == null) {
            return;
        }
        if (placementId <= 0) {
            listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID,
                    "Invalid placement id " + placementId));
            return;
        }
        // Succeeds at once on the caller's thread, unlike the InMobi SDK, which requests an ad
        // over the network and calls the listener later.
        listener.onAdLoadSucceeded(this);
    }
}
