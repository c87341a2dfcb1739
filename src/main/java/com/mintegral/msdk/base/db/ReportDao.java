/*
 * Inserts a ReportData as one row of the report table, copying its five fields and adding the
 * current time. One instance is cached per helper, and insert is synchronized, so rows from
 * concurrent reporters go through this object one at a time.
 */
package com.mintegral.msdk.base.db;

import android.content.ContentValues;

import com.mintegral.msdk.base.entity.ReportData;

/**
 * Writes report rows, to be sent with the next report batch.
 */
public class ReportDao {

    private static ReportDao instance;
    private final CommonDatabaseHelper helper;

    private ReportDao(CommonDatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized ReportDao getInstance(CommonDatabaseHelper helper) {
        if (instance == null || instance.helper != helper) {
            instance = new ReportDao(helper);
        }
        return instance;
    }

    public synchronized long insert(ReportData data) {
        ContentValues values = new ContentValues();
        values.put("key", data.getKey());
        values.put("network_type", data.getNetworkType());
        values.put("url", data.getUrl());
        values.put("reason", data.getReason());
        values.put("network_type_name", data.getNetworkTypeName());
        // The time is taken at insert, not when the ReportData was built.
        values.put("time", System.currentTimeMillis());
        return helper.getWritableDatabase().insert(CommonDatabaseHelper.TABLE_REPORT, null, values);
    }
}
