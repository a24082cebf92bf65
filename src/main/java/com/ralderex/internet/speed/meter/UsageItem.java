/*
 * Plain data point: an id, two strings, and wifi, mobile and total usage.
 */
package com.ralderex.internet.speed.meter;

public class UsageItem {
    int dayID = 0;
    String day;
    String dateLongFormat;
    long wifiUsage = 0;
    long mobileUsage = 0;
    long totalUsage = 0;
}
