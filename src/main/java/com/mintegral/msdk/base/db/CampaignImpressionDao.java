/*
 * Appends one row per campaign impression to the shared database's impression table, stamped with
 * the current wall-clock time. One instance is cached, bound to whichever helper was passed in
 * last.
 */
package com.mintegral.msdk.base.db;

import android.content.ContentValues;

/**
 * Records when each campaign was shown, so frequency caps can count impressions.
 */
public class CampaignImpressionDao {

    private static CampaignImpressionDao instance;
    private final CommonDatabaseHelper helper;

    private CampaignImpressionDao(CommonDatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized CampaignImpressionDao getInstance(CommonDatabaseHelper helper) {
        // A different helper replaces the cached instance, so the returned DAO always writes
        // through the helper the caller passed.
        if (instance == null || instance.helper != helper) {
            instance = new CampaignImpressionDao(helper);
        }
        return instance;
    }

    public synchronized long insertImpression(String campaignId) {
        ContentValues values = new ContentValues();
        values.put("campaign_id", campaignId);
        values.put("time", System.currentTimeMillis());
        return helper.getWritableDatabase().insert(CommonDatabaseHelper.TABLE_IMPRESSION, null, values);
    }
}
