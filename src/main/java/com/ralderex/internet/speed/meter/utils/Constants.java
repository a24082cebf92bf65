/*
 * Constants shared across the app: two integer codes that choose mobile or wifi usage in Tools, a
 * package name string, tag strings for six fragments and two extra key strings.
 */
package com.ralderex.internet.speed.meter.utils;

public class Constants {

    /**
     * Type codes for Tools.getUsageSinceSettlementDay: the mobile code sums the mobile columns,
     * and any other value sums the wifi columns.
     */
    public final static int TYPE_MOBILE_USAGE = 546;
    public final static int TYPE_WiFi_USAGE = 547;
    public final static String PACKAGE_NAME = "com.internet.speed.meter.info";

    public final static String TAG_MAIN_FRAGMENT = "tag.main.fragment";
    public final static String TAG_SETTINGS_FRAGMENT = "tag.settings.fragment";
    public final static String TAG_WIFI_USAGE_FRAGMENT = "tag.wifi.usage.fragment";
    public final static String TAG_MOBILE_USAGE_FRAGMENT = "tag.mobile.usage.fragment";
    public final static String TAG_REGULAR_DATA_PLAN_SETTINGS_FRAGMENT = "tag.regular.data.plan.settings.fragment";
    public final static String TAG_SOLVE_PROBLEM_FRAGMENT = "tag.solve.problem.fragment";

    public final static String EXTRA_LAST_WARNING_SHOW_DAY = "extra.last.warning.show.date";
    public final static String EXTRA_DAILY_RECOMMENDED_OPENED = "extra.daily.recomended.opened";

}
