/*
 * Test helper that inserts one daily usage row per call into the app's database, keyed by days
 * since 1970 the same way the service keys them. Its parameter list puts the Wi-Fi figures before
 * the mobile ones.
 */
package com.ralderex.internet.speed.meter;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralderex.internet.speed.meter.utils.DBaseHelper;
import com.ralderex.internet.speed.meter.utils.Tools;

import org.robolectric.RuntimeEnvironment;

/** Writes rows into the app's own daily usage table, the way the service keys them. */
class StoredUsage {

    /**
     * Computed in int and widened to long; the value is 1048576 bytes.
     */
    static final long MB = 1024 * 1024;

    static int today() {
        return Tools.getTodayIntegerDaySinceStartPoint();
    }

    static void store(int day, long wifiDown, long wifiUp, long mobileDown, long mobileUp) {
        DBaseHelper helper = new DBaseHelper(RuntimeEnvironment.getApplication(), DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("day", day);
        row.put("wifi_down", wifiDown);
        row.put("wifi_up", wifiUp);
        row.put("mobile_down", mobileDown);
        row.put("mobile_up", mobileUp);
        // Uses insert, never update.
        db.insert(DBaseHelper.DAILY_USAGE_DB_TABLE, null, row);
        // Closing the helper releases its connection before the code under test opens its own.
        helper.close();
    }
}
