/*
 * Holder for usage figures returned by Tools.getSmallStatistic: display strings, the
 * remaining-to-plan ratio, and the recommended bytes per day.
 */
package com.ralderex.internet.speed.meter;

public class MainFragmentStatisticsPanelInfo {
    public String mobileTodayUsage;
    public String mobileThisMonthUsage;
    public String wifiTodayUsage;
    public String wifiThisMonthUsage;
    public String remainingThisMonth;
    public float remainingAndMonthlyPlanRatio;
    public long recommendedPerDayInBytes;
}
