// Stand-in for MoPub's rewarded-video manager: it records and prints what adapters report.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoPubRewardedVideoManager {

    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static List<String> getEvents() {
        return events;
    }

    private static void record(Class<?> customEventClass, String adUnitId, String event) {
        String line = customEventClass.getSimpleName() + " [" + adUnitId + "] " + event;
        // Only recorded and printed in this stub; MoPub's manager passes each result on to the
        // rewarded-video listener the app registered.
        events.add(line);
        System.out.println("MoPub rewarded video: " + line);
    }

    public static void onRewardedVideoLoadSuccess(Class<?> customEventClass, String adUnitId) {
        record(customEventClass, adUnitId, "load success");
    }

    public static void onRewardedVideoLoadFailure(Class<?> customEventClass, String adUnitId, MoPubErrorCode errorCode) {
        record(customEventClass, adUnitId, "load failure " + errorCode);
    }

    public static void onRewardedVideoPlaybackError(Class<?> customEventClass, String adUnitId, MoPubErrorCode errorCode) {
        record(customEventClass, adUnitId, "playback error " + errorCode);
    }

    public static void onRewardedVideoStarted(Class<?> customEventClass, String adUnitId) {
        record(customEventClass, adUnitId, "started");
    }

    public static void onRewardedVideoCompleted(Class<?> customEventClass, String adUnitId, MoPubReward reward) {
        record(customEventClass, adUnitId, "completed " + reward);
    }

    public static void onRewardedVideoClosed(Class<?> customEventClass, String adUnitId) {
        record(customEventClass, adUnitId, "closed");
    }
}
