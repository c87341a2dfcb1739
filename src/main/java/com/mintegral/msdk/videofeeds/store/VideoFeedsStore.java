package com.mintegral.msdk.videofeeds.store;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the feed has shown in this process: the campaign ids shown per unit, and when each
 * only-impression URL was last sent.
 */
public class VideoFeedsStore {

    /**
     * These maps are static, so the record lasts for the process and is shared by every feed.
     */
    public static Map<String, List<String>> shownCampaigns = new ConcurrentHashMap<>();
    public static Map<String, Long> onlyImpressionTimes = new ConcurrentHashMap<>();

    public static void recordShown(String unitId, String campaignId) {
        List<String> ids = shownCampaigns.get(unitId);
        if (ids == null) {
            ids = new CopyOnWriteArrayList<>();
            shownCampaigns.put(unitId, ids);
        }
        // Each unit's list holds a campaign id once, in the order first shown.
        if (!ids.contains(campaignId)) {
            ids.add(campaignId);
        }
    }
}
