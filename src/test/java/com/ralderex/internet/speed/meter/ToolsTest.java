/*
 * Robolectric tests of the Tools helpers. They cover the usage period that starts on the
 * settlement day, the days to the next reset, the statistics panel figures, epoch-day date
 * arithmetic, size formatting thresholds and the online check. Each test sets preferences and
 * usage rows as needed and then calls Tools directly.
 */
package com.ralderex.internet.speed.meter;

import static com.ralderex.internet.speed.meter.StoredUsage.MB;
import static com.ralderex.internet.speed.meter.StoredUsage.store;
import static com.ralderex.internet.speed.meter.StoredUsage.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.ralderex.internet.speed.meter.utils.Constants;
import com.ralderex.internet.speed.meter.utils.DBaseHelper;
import com.ralderex.internet.speed.meter.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * This is fixed when the test instance is built, so every expectation in a test uses the same
     * date.
     */
    private final LocalDate now = LocalDate.now();

    private void settlementDay(int day) {
        sp.edit().putInt("pref_key_settlement_day", day).commit();
    }

    private long mobileSinceSettlement() {
        return Tools.getUsageSinceSettlementDay(Constants.TYPE_MOBILE_USAGE, context, sp);
    }

    @Test
    public void usagePeriodStartsOnTheLastSettlementDay() throws IOException {
        store(today(), 16 * MB, 0, MB, 0);
        store(today() - 1, 0, 0, 2 * MB, 0);
        // The rows at 0, 1, 20 and 40 days back hold 1, 2, 4 and 8 MB of mobile use, so each sum
        // shows which days fall in the period.
        store(today() - 20, 0, 0, 4 * MB, 0);
        store(today() - 40, 0, 0, 8 * MB, 0);

        settlementDay(now.getDayOfMonth());
        assertEquals("the plan resets on its settlement day", MB, mobileSinceSettlement());
        assertEquals(16 * MB, Tools.getUsageSinceSettlementDay(Constants.TYPE_WiFi_USAGE, context, sp));
        settlementDay(now.minusDays(1).getDayOfMonth());
        assertEquals("the day after it", 3 * MB, mobileSinceSettlement());
        settlementDay(now.plusDays(1).getDayOfMonth());
        // Tomorrow's day of month was last reached about a month ago, so the period takes in the
        // rows 0, 1 and 20 days back but not 40: 1 + 2 + 4 = 7 MB.
        assertEquals("the day before it, a month back", 7 * MB, mobileSinceSettlement());
        assertEquals("each call closes the database it opened", 0, openDatabaseFiles());
    }

    private long openDatabaseFiles() throws IOException {
        // The canonical path is used so it compares equal to the resolved link targets.
        String database = context.getDatabasePath(DBaseHelper.DAILY_USAGE_DB).getCanonicalPath();
        // Linux exposes each open descriptor as a symbolic link under /proc/self/fd, and matching
        // by prefix also counts companion files such as the journal.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(database);
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void daysToTheNextReset() {
        settlementDay(now.plusDays(1).getDayOfMonth());
        assertEquals(1, Tools.getDaysInNextSettlement(context, sp));
        settlementDay(now.getDayOfMonth());
        // A reset due today counts as a full month away, for example 30 in a 30-day month.
        assertEquals(now.lengthOfMonth(), Tools.getDaysInNextSettlement(context, sp));
    }

    @Test
    public void recommendedAndRemainingAmountsComeFromThePlanAndThePeriodsUsage() {
        settlementDay(now.getDayOfMonth());
        sp.edit().putString("pref_key_monthly_data_plan", "1024").commit();
        store(today(), 3 * MB, 2 * MB, 20 * MB, 4 * MB);
        MainFragmentStatisticsPanelInfo info = Tools.getSmallStatistic(context, sp);
        // Mobile today is 20 + 4 = 24 MB and Wi-Fi is 3 + 2 = 5 MB; amounts below 10 MB get two
        // decimals and those from 10 MB get one.
        assertEquals("24.0 MB", info.mobileTodayUsage);
        assertEquals("5.00 MB", info.wifiTodayUsage);
        // 1024 - 24 = 1000 MB, and 1000 / 1024 = 0.977 shows as 0.98 GB.
        assertEquals("0.98 GB", info.remainingThisMonth);
        // The whole remaining amount is spread over the days to the next reset, here a full month.
        assertEquals(1000 * MB / now.lengthOfMonth(), info.recommendedPerDayInBytes);
        assertEquals(1000 / 1024f, info.remainingAndMonthlyPlanRatio, 1e-6);

        sp.edit().putString("pref_key_monthly_data_plan", "10").commit();
        info = Tools.getSmallStatistic(context, sp);
        // 10 - 24 = -14 MB; the negative amount keeps two decimals, and the recommended share goes
        // negative too.
        assertEquals("past the plan", "-14.00 MB", info.remainingThisMonth);
        assertTrue(info.recommendedPerDayInBytes < 0);
    }

    @Test
    public void dayCountFrom1970AndDates() {
        assertEquals(0, Tools.diffBitweenDates(1970, 1, 1, 1970, 1, 1));
        assertEquals(LocalDate.of(2000, 3, 1).toEpochDay(), Tools.diffBitweenDates(2000, 3, 1, 1970, 1, 1));
        assertEquals(LocalDate.of(2024, 2, 29).toEpochDay(), Tools.diffBitweenDates(2024, 2, 29, 1970, 1, 1));
        assertEquals(now.toEpochDay(), Tools.getTodayIntegerDaySinceStartPoint());
        int leapDay = (int) LocalDate.of(2024, 2, 29).toEpochDay();
        // The same day count is turned back into text, in a short form and a long form.
        assertEquals("Feb 29 2024", Tools.dateAfterDaysAdd("1970/1/1", leapDay));
        assertEquals("February 29", Tools.dateAfterDaysLong("1970/1/1", leapDay));
    }

    @Test
    public void sizesChangeUnitAndPrecisionAtTheirThresholds() {
        // The precision steps are two decimals below 10 MB, one below 100 MB and none from 100 MB;
        // 999.5 MB still shows as 999 MB, while 1000 MB switches to GB.
        assertEquals("9.99 MB", Tools.getFormatedUsageForSmallStatistics(10 * MB - 10 * 1024));
        assertEquals("10.0 MB", Tools.getFormatedUsageForSmallStatistics(10 * MB));
        assertEquals("100 MB", Tools.getFormatedUsageForSmallStatistics(100 * MB));
        assertEquals("999 MB", Tools.getFormatedUsageForSmallStatistics(999 * MB + MB / 2));
        assertEquals("0.98 GB", Tools.getFormatedUsageForSmallStatistics(1000 * MB));
        assertEquals("10.0 GB", Tools.getFormatedUsageForSmallStatistics(10 * 1024 * MB));
        assertEquals("100 GB", Tools.getFormatedUsageForSmallStatistics(100 * 1024 * MB));
        // getFormatedUsage takes megabytes: 15.678 shows as 15.6, not 15.7, and 2048 becomes 2.0
        // G.
        assertEquals("0 M", Tools.getFormatedUsage(0));
        assertEquals("15.6 M", Tools.getFormatedUsage(15.678f));
        assertEquals("2.0 G", Tools.getFormatedUsage(2048));
        // The expected 1.23 shows that the extra digit is dropped rather than rounded up.
        assertEquals(1.23f, Tools.roundFloat(1.239f, 2), 0);
    }

    @Test
    public void onlineOnlyWithAConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check reports offline, and with a connected Wi-Fi network it
        // reports online.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Tools.isOnline(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Tools.isOnline(context));
    }
}
