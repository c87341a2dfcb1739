/*
 * Defines and opens the SQLite database that holds report rows and campaign impression rows,
 * through one process-wide instance created on first use. The DAOs in this package use the
 * table-name constants and call getWritableDatabase on this helper for their inserts.
 */
package com.mintegral.msdk.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database the SDK writes its report rows and campaign impressions to.
 */
public class CommonDatabaseHelper extends SQLiteOpenHelper {

    static final String TABLE_REPORT = "report";
    static final String TABLE_IMPRESSION = "campaign_impression";

    private static final String DATABASE_NAME = "mintegral.db";
    private static final int DATABASE_VERSION = 1;

    private static CommonDatabaseHelper instance;

    private CommonDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized CommonDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so an activity passed in
            // is not held by the singleton.
            instance = new CommonDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_REPORT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT,"
                + " network_type INTEGER, url TEXT, reason TEXT, network_type_name TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_IMPRESSION + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " campaign_id TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them, so stored report and impression
        // rows are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMPRESSION);
        onCreate(db);
    }
}
