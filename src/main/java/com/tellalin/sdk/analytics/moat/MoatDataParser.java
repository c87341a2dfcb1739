/*
 * Turns a campaign's Moat analytics settings into the partner id and id map that an AdCampaign
 * carries. parseMoatData reads a JSON string and copies the seven known keys with non-empty values
 * into a new map. Both apply methods first check that the campaign names Moat analytics, then set
 * the partner id, and store the parsed map only when it has at least one entry; one reads raw
 * campaign JSON, the other already-parsed campaign data.
 */
package com.tellalin.sdk.analytics.moat;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoatDataParser {

    /**
     * Returns a new map on every call. optString yields an empty string for a missing key, so
     * absent keys are simply not copied, and keys other than the seven read here are ignored.
     * Input that cannot be parsed as a JSON object throws in the constructor and is caught, giving
     * an empty map.
     */
    public static Map<String, String> parseMoatData(String moatValue) {
        Logger.d("Moat Analytics Data " + moatValue);
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject moatObject = new JSONObject(moatValue);
            // Optional params, only non-empty values are kept
            String level1 = moatObject.optString("level1");
            if (StringHelper.isNotEmpty(level1)) {
                map.put("level1", level1);
            }

            String level2 = moatObject.optString("level2");
            if (StringHelper.isNotEmpty(level2)) {
                map.put("level2", level2);
            }

            String level3 = moatObject.optString("level3");
            if (StringHelper.isNotEmpty(level3)) {
                map.put("level3", level3);
            }

            String level4 = moatObject.optString("level4");
            if (StringHelper.isNotEmpty(level4)) {
                map.put("level4", level4);
            }

            String slicer1 = moatObject.optString("slicer1");
            if (StringHelper.isNotEmpty(slicer1)) {
                map.put("slicer1", slicer1);
            }

            String slicer2 = moatObject.optString("slicer2");
            if (StringHelper.isNotEmpty(slicer2)) {
                map.put("slicer2", slicer2);
            }

            String zMoatVASTIDs = moatObject.optString("zMoatVASTIDs");
            if (StringHelper.isNotEmpty(zMoatVASTIDs)) {
                map.put("zMoatVASTIDs", zMoatVASTIDs);
            }
        } catch (Exception e) {
            Logger.printStackTrace("Failed To Parse Moat Data !",e);
        }

        return map;
    }

    /**
     * campaignJson must not be null. The analytics tag is trimmed and matched exactly and
     * case-sensitively. The partner id is set before the data is checked, so it is stored even
     * when analytics_data is empty or unparsable; in those cases setMoatAdIds is not called and
     * any earlier map stays on the campaign.
     */
    public static void applyMoatFromJson(AdCampaign config, JSONObject campaignJson) {
        if ("MOATANALYTICS".equals(campaignJson.optString("analytics").trim())) {
            config.setMoatPartnerId(campaignJson.optString("analytics_key").trim());
            String moatData = campaignJson.optString("analytics_data").trim();
            if (StringHelper.isNotEmpty(moatData)) {
                Map<String, String> moatMap = MoatDataParser.parseMoatData(moatData);
                if (moatMap.size() > 0) {
                    config.setMoatAdIds(moatMap);
                }
            } else {
                Logger.i("MOAT data is Empty");
            }
        }
    }

    public static void applyMoatFromDetails(AdCampaign impl) {
        // Unlike applyMoatFromJson, values here are compared and stored without trimming.
        if ("MOATANALYTICS".equals(impl.getCampaignData().getAnalytics())) {
            impl.setMoatPartnerId(impl.getCampaignData().getAnalyticsKey());
            String moatData = impl.getCampaignData().getAnalyticsData();
            if (StringHelper.isNotEmpty(moatData)) {
                Map<String, String> moatMap = MoatDataParser.parseMoatData(moatData);
                if (!moatMap.isEmpty()) {
                    // An id from the campaign data overrides any zMoatVASTIDs parsed from the
                    // JSON, but is added only when the parsed map already has an entry.
                    if (StringHelper.isNotEmpty(impl.getCampaignData().getMoatVastIds())) {
                        moatMap.put("zMoatVASTIDs", impl.getCampaignData().getMoatVastIds());
                    }
                    impl.setMoatAdIds(moatMap);
                }
            }
        } else {
            Logger.i("MOAT data is Empty");
        }
    }
}
