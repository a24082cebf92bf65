/*
 * Opens the daily-usage SQLite database. When the database is first created, onCreate makes one
 * table with a day number and upload and download byte counts for wifi and mobile. onUpgrade is
 * empty, so a higher version number keeps the existing schema and data.
 */
package com.ralderex.internet.speed.meter.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBaseHelper extends SQLiteOpenHelper {

    private static int DAILY_USAGE_DB_ID = 0;
    public static String DAILY_USAGE_DB = "dailyUsageDB";
    public static String DAILY_USAGE_DB_TABLE = "datatable";
    private int baseIndex = 0;

    public DBaseHelper(Context context, String name, int versionId) {

        super(context, name, null, versionId);
        if (name.equals(DAILY_USAGE_DB_ID))
            baseIndex = DAILY_USAGE_DB_ID;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (baseIndex == DAILY_USAGE_DB_ID) {
            db.execSQL("create table " + DAILY_USAGE_DB_TABLE + " (day integer, wifi_up integer, wifi_down integer,  mobile_up integer, mobile_down integer);");

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersionId, int newVersionId) {

    }

}
