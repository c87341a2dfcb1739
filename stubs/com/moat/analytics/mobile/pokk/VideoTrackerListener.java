// Stand-in for the Moat SDK's video event callback.
package com.moat.analytics.mobile.pokk;

public interface VideoTrackerListener {

    void onVideoEventReported(MoatAdEventType eventType);
}
