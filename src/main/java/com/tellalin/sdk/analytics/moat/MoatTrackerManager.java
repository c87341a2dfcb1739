/*
 * Keeps one process-wide MoatTracker and the campaign last passed to init, rebuilding the tracker
 * only when none exists or the previous one failed to initialize.
 */
package com.tellalin.sdk.analytics.moat;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

public class MoatTrackerManager {

    private static MoatTrackerManager instance;

    private MoatTracker tracker;

    private AdCampaign campaign;

    public static synchronized MoatTrackerManager getInstance() {
        if (instance == null) {
            instance = new MoatTrackerManager();
        }
        return instance;
    }

    private MoatTrackerManager() {
    }

    public void init(Context context, AdCampaign campaign, AdNetworkInfo info) {
        this.campaign = campaign;
        ensureTracker();
    }

    /**
     * An initialized tracker is kept even when init brings a different campaign, so its Moat setup
     * stays that of the campaign that first initialized it.
     */
    private void ensureTracker() {
        if (tracker == null) {
            tracker = new MoatTracker(campaign);
        } else if (!tracker.initialized) {
            //Initialize again
            tracker = new MoatTracker(campaign);
        }
    }

    /**
     * Null until init has been called.
     */
    public MoatTracker getTracker() {
        return tracker;
    }
}
