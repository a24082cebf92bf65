/*
 * Static helpers for network state, usage statistics, and date and size formatting. Usage is held
 * in the daily-usage table, one row per day number from diffBitweenDates, counted from a fixed
 * base day. getSmallStatistic reads today's row, then calls getUsageSinceSettlementDay for mobile
 * and wifi and getDaysInNextSettlement to split what is left of the monthly plan into a per-day
 * figure. Billing cycles restart on the day of month stored under pref_key_settlement_day, default
 * 1. Each database reader opens its own helper and closes it before returning.
 */
package com.ralderex.internet.speed.meter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralderex.internet.speed.meter.MainFragmentStatisticsPanelInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Tools {

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    public static MainFragmentStatisticsPanelInfo getSmallStatistic(Context context, SharedPreferences sp) {

        DBaseHelper dBaseHelper = new DBaseHelper(context, DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase base = dBaseHelper.getReadableDatabase();
        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int dayDifference = diffBitweenDates(todayYear, todayMonth, todayDay, 1970, 1, 1);

        // Matches today's row by day number, with the argument bound as a string.
        Cursor c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null, "day=?", new String[]{"" + dayDifference}, null, null, null);
        long mobileTodayUsage = 0, wifiTodayUsage = 0;

        // With no row for today, both figures stay 0.
        if (c.moveToFirst()) {
            mobileTodayUsage = c.getLong(c.getColumnIndex("mobile_up")) + c.getLong(c.getColumnIndex("mobile_down"));
            wifiTodayUsage = c.getLong(c.getColumnIndex("wifi_up")) + c.getLong(c.getColumnIndex("wifi_down"));
        }
        MainFragmentStatisticsPanelInfo info = new MainFragmentStatisticsPanelInfo();
        info.mobileTodayUsage = getFormatedUsageForSmallStatistics(mobileTodayUsage);
        info.wifiTodayUsage = getFormatedUsageForSmallStatistics(wifiTodayUsage);
        c.close();
        base.close();
        dBaseHelper.close();


        long mobileThisMonthUsageInBytes = getUsageSinceSettlementDay(Constants.TYPE_MOBILE_USAGE, context, sp);
        info.mobileThisMonthUsage = getFormatedUsageForSmallStatistics(mobileThisMonthUsageInBytes);
        info.wifiThisMonthUsage = getFormatedUsageForSmallStatistics(getUsageSinceSettlementDay(Constants.TYPE_WiFi_USAGE, context, sp));

        // The plan preference is a string in megabytes, default 1024, converted to bytes: 1024 MB
        // is 1,073,741,824.
        long monthlyDataPlanInBytes = (Long.parseLong(sp.getString("pref_key_monthly_data_plan", "1024"))) * 1024 * 1024;
        int daysInNextSettlement = getDaysInNextSettlement(context, sp);
        // Keeps the divisor nonzero for the per-day division.
        if (daysInNextSettlement == 0)
            daysInNextSettlement = 1;
        // Example: a 1024 MB plan with 224 MB used and 20 days left gives 800 / 20 = 40 MB per
        // day; usage above the plan makes this, the remaining figure and the ratio negative.
        info.recommendedPerDayInBytes = (monthlyDataPlanInBytes - mobileThisMonthUsageInBytes) / daysInNextSettlement;
        info.remainingThisMonth = getFormatedUsageForSmallStatistics(monthlyDataPlanInBytes - mobileThisMonthUsageInBytes);
        info.remainingAndMonthlyPlanRatio = (float) ((double) (monthlyDataPlanInBytes - mobileThisMonthUsageInBytes) / monthlyDataPlanInBytes);
        return info;
    }


    /**
     * Returns the same day number that the queries in this class use for today.
     */
    public static int getTodayIntegerDaySinceStartPoint() {
        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int dayDifference = Tools.diffBitweenDates(todayYear, todayMonth, todayDay, 1970, 1, 1);
        return dayDifference;
    }

    public static int getDaysInNextSettlement(Context context, SharedPreferences sp) {
        int settlementDay = sp.getInt("pref_key_settlement_day", 1);
        Calendar calendar = Calendar.getInstance();
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int daysInNextSettlement;
        // Example: settlement day 25 on day 20 gives 5; on the settlement day or after it, for
        // example settlement 5 on day 20 of a 31-day month, it gives 31 - 20 + 5 = 16.
        if (settlementDay > todayDay)
            daysInNextSettlement = settlementDay - todayDay;
        else {
            Calendar cal = Calendar.getInstance();
            int monthDaysCount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            daysInNextSettlement = monthDaysCount - todayDay + settlementDay;
        }
        return daysInNextSettlement;
    }


    public static String getFormatedUsageForSmallStatistics(long usageInByte) {
        String output = "";
        float usageInMB = (usageInByte / 1024f) / 1024f;
        // The thresholds set the precision: 5,242,880 bytes prints 5.00 MB, and 1500 MB becomes
        // 1500 / 1024 = 1.46 GB; String.format uses the default locale's decimal separator.
        if (usageInMB < 10) {
            output = String.format("%.2f MB", usageInMB);
        } else if (usageInMB < 100) {
            output = String.format("%.1f MB", usageInMB);
        } else if (usageInMB < 1000) {
            output = (int) (usageInMB) + " MB";
        } else {
            float usageInGB = (usageInMB / 1024f);
            if (usageInGB < 10) {
                output = String.format("%.2f GB", usageInGB);
            } else if (usageInGB < 100) {
                output = String.format("%.1f GB", usageInGB);
            } else {
                output = (int) (usageInGB) + " GB";
            }
        }

        return output;
    }

    public static long getUsageSinceSettlementDay(int type, Context context, SharedPreferences sp) {
        long result = 0;

        int settlementDay = sp.getInt("pref_key_settlement_day", 1);
        int dayDifferenceSinceLastSettlementDayAndToday;
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);

        // Counts days back to the most recent settlement day: settlement 5 on day 20 gives 15.
        if (settlementDay <= today) {
            dayDifferenceSinceLastSettlementDayAndToday = today - settlementDay;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.get(Calendar.DAY_OF_MONTH);
            // day 0 rolls back to the last day of the previous month
            cal.set(Calendar.DAY_OF_MONTH, 0);
            // Example: with a 30-day previous month, settlement 25 and today 10, this is 10 + (30
            // - 25) = 15.
            dayDifferenceSinceLastSettlementDayAndToday =
                    today + (cal.get(Calendar.DAY_OF_MONTH) - settlementDay);
        }


        DBaseHelper dBaseHelper = new DBaseHelper(context, DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase base = dBaseHelper.getWritableDatabase();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int dayDifference = diffBitweenDates(todayYear, todayMonth, todayDay, 1970, 1, 1);

        Cursor c;
        // The range is inclusive at both ends, so a difference of 15 covers 16 days of rows.
        if (type == Constants.TYPE_MOBILE_USAGE)
            c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE, new String[]{"sum(mobile_down) as mobile_down", "sum(mobile_up) as mobile_up"},
                    "day>=? and day<=?", new String[]{(dayDifference - dayDifferenceSinceLastSettlementDayAndToday) + "", dayDifference + ""}, null, null, "day DESC");
        else
            c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE, new String[]{"sum(wifi_down) as wifi_down", "sum(wifi_up) as wifi_up"},
                    "day>=? and day<=?", new String[]{(dayDifference - dayDifferenceSinceLastSettlementDayAndToday) + "", dayDifference + ""}, null, null, "day DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String str = "";
                    // The aggregate query returns one row, and both of its summed columns, down
                    // and up, are added into result.
                    for (String cn : c.getColumnNames()) {
                        str = str.concat(cn + " = "
                                + c.getLong(c.getColumnIndex(cn)) + "; ");
                        result += c.getLong(c.getColumnIndex(cn));
                    }
                    Log.d("dbh", str + " nu");

                } while (c.moveToNext());
            }
            c.close();
        }
        base.close();
        dBaseHelper.close();

        return result;
    }

    // Day number of a date, counting years from March so leap days fall at the end
    private static int daysCalculator(int y, int m, int d) {
        // (m + 9) % 12 numbers the months from March as 0, so January is 10 and February is 11,
        // and y1 counts those two months in the year before. (m1 * 306 + 5) / 10 gives the days
        // before each month in that year, for example April 31 and May 61.
        int m1, y1;
        m1 = (m + 9) % 12;
        y1 = y - m1 / 10;
        return 365 * y1 + y1 / 4 - y1 / 100 + y1 / 400 + (m1 * 306 + 5) / 10 + (d - 1);
    }

    /**
     * Positive when the first date is later; consecutive calendar days differ by one, with leap
     * days counted.
     */
    public static int diffBitweenDates(int Endy1, int Endm1, int Endd1, int y2, int m2, int d2) {
        int d1, d2cal;
        d1 = daysCalculator(Endy1, Endm1, Endd1);

        d2cal = daysCalculator(y2, m2, d2);
        return d1 - d2cal;
    }

    public static String dateAfterDaysAdd(String dt, int differanceDays) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar c = Calendar.getInstance();
        // If parsing fails, the stack trace is printed and the calendar keeps the current time, so
        // the offset is added to now.
        try {
            c.setTime(sdf.parse(dt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar.add rolls the month and year over, and a negative count moves back.
        c.add(Calendar.DATE, differanceDays);
        // Month names follow the default locale.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy");
        String output = sdf1.format(c.getTime());
        return output;
    }


    public static String dateAfterDaysLong(String dt, int differanceDays) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(dt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE, differanceDays);
        // Full month name and day, with no year.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM dd");
        String output = sdf1.format(c.getTime());
        return output;
    }

    public static float roundFloat(float number, int digit) {
        // The cast to long drops the fraction toward zero: (1.239f, 2) gives 123 and then 1.23.
        long num = (long) (number * Math.pow(10.0, digit));
        return (float) (num / Math.pow(10.0, digit));
    }

    public static String getFormatedUsage(float value) {
        String Type = " M";
        String s;
        // Values above 1023 are divided by 1024 and labelled G instead of M.
        if (value > 1023) {
            value = value / 1024f;
            Type = " G";
        }

        if (value == 0)
            s = "0" + Type;
        else if (value < 10) {
            // Two decimals by truncation: 3.456 gives 345 and prints 3.45, and an input of 2048
            // prints 2.0 G.
            long val = (long) (value * 100);
            s = "" + (((float) val) / 100) + Type;
        } else if (value < 100) {
            // One decimal: 15.678 gives 156 and prints 15.6.
            long val = (long) (value * 10);
            s = "" + (((double) val) / 10) + Type;
        } else if (value < 1024)
            s = "" + ((long) value) + Type;
        else {
            long val = (((long) (value / 1024)) * 100);
            s = "" + (((double) val) / (100)) + Type;
        }
        return s;
    }
}
