/*
 * Robolectric tests of SpeedometerService running in real time. Fake traffic counters are raised
 * through ShadowTrafficStats, services are created directly and collected for teardown, and within
 * polls the main looper until the notification, database row, widget or started activity shows the
 * expected figures. pastNextBeat waits out the service's periodic beat, and storedToday reads
 * today's row straight from the daily usage database.
 */
package com.ralderex.internet.speed.meter;

import static com.ralderex.internet.speed.meter.StoredUsage.MB;
import static com.ralderex.internet.speed.meter.StoredUsage.store;
import static com.ralderex.internet.speed.meter.StoredUsage.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderex.internet.speed.meter.utils.DBaseHelper;
import com.ralderex.internet.speed.meter.utils.Tools;
import com.ralderex.internet.speed.meter.widget.WidgetProviderNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<SpeedometerService> started = new ArrayList<>();
    /**
     * These running byte counters feed the shadow: mobile starts at 1000 bytes each way and the
     * totals at 5000, so Wi-Fi starts at 4000 each way.
     */
    private int mobileRx = 1000, mobileTx = 1000, totalRx = 5000, totalTx = 5000;

    @Before
    public void setCounters() {
        // Pushes the starting counters into the shadow before each test.
        traffic(0, 0, 0, 0);
    }

    @After
    public void destroyServices() {
        for (SpeedometerService service : started)
            service.onDestroy();
    }

    /**
     * Wi-Fi has no counter of its own; its bytes only raise the totals, so Wi-Fi shows up as total
     * minus mobile. For example, traffic(MB, MB / 2, 2 MB, MB) raises mobileRx by MB and totalRx
     * by 3 MB.
     */
    private void traffic(int mobileDown, int mobileUp, int wifiDown, int wifiUp) {
        mobileRx += mobileDown;
        mobileTx += mobileUp;
        totalRx += mobileDown + wifiDown;
        totalTx += mobileUp + wifiUp;
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }

    private SpeedometerService startService(Intent intent) {
        // Only create runs here; onStartCommand is not called.
        SpeedometerService service = Robolectric.buildService(SpeedometerService.class, intent).create().get();
        started.add(service);
        return service;
    }

    /** Polls, running the main looper, until the condition holds or the time is up. */
    private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        // If millis is zero or negative, the loop never runs and the condition is never checked.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass idles the main looper first, so callbacks the service posted have run
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until the service's next 11-second beat (widget update and warning check) has passed. */
    private static void pastNextBeat() throws InterruptedException {
        // Rounds the wall clock up to the next multiple of 11000 ms and adds 1.5 s, so at 25000 ms
        // it waits until 34500 ms. The condition is always false, so it waits the whole time while
        // still idling the looper.
        long beat = (System.currentTimeMillis() / 11000 + 1) * 11000;
        within(beat + 1500 - System.currentTimeMillis(), () -> false);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private long[] storedToday() {
        DBaseHelper helper = new DBaseHelper(app, DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(DBaseHelper.DAILY_USAGE_DB_TABLE, new String[]{"wifi_down", "wifi_up", "mobile_down", "mobile_up"},
                "day=?", new String[]{"" + today()}, null, null, null);
        // The columns come back in query order, Wi-Fi down and up and then mobile down and up,
        // with the cursor's row count appended at index 4; the result is null when today has no
        // row.
        long[] row = c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getCount()} : null;
        c.close();
        helper.close();
        return row;
    }

    @Test
    public void notificationShowsPanelFiguresAndTheSpeedOfEachSecond() throws Exception {
        // Today starts with 70 MB of Wi-Fi and 30 MB of mobile use.
        store(today(), 60 * MB, 10 * MB, 20 * MB, 10 * MB);
        SpeedometerService service = startService(null);
        // The foreground notification uses id 0x301, the same id read back below.
        assertEquals(0x301, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // 51200 bytes of Wi-Fi download within one second reads as 50 KB/s.
        traffic(0, 0, 51200, 0);
        final View[] shown = new View[1];
        assertTrue("a tick shows 50 KB/s", within(4000, () -> {
            Notification n = shadowOf(manager).getNotification(0x301);
            if (n == null || n.contentView == null)
                return false;
            // The RemoteViews are inflated into real views so their text can be read, and the
            // array carries the result out of the lambda.
            shown[0] = n.contentView.apply(app, new FrameLayout(app));
            return shown[0].findViewById(R.id.notification_speed_text_view) != null && text(shown[0], R.id.notification_speed_text_view).equals("Speed: 50 KB/s")
                    && n.getSmallIcon().getResId() == app.getResources().getIdentifier("s50", "drawable", app.getPackageName());
        }));
        // The 1024 MB default plan minus 30 MB of mobile use leaves 994 MB; Wi-Fi is not taken
        // from the plan.
        assertEquals("Available: 994 MB", text(shown[0], R.id.notification_available_text_view));
        assertEquals("Mobile today: 30.0 MB", text(shown[0], R.id.notification_today_mobile_usage_text_view));
        assertEquals("Wi-Fi today: 70.0 MB", text(shown[0], R.id.notification_today_wifi_usage_text_view));
    }

    @Test
    public void trafficLandsInTodaysRowAndARestartAddsOntoIt() throws Exception {
        SpeedometerService first = startService(null);
        // This adds 1 MB mobile down, 0.5 MB mobile up, 2 MB Wi-Fi down and 1 MB Wi-Fi up, and the
        // expected row matches these exact byte counts.
        traffic((int) MB, (int) MB / 2, 2 * (int) MB, (int) MB);
        assertTrue(within(5000, () -> {
            long[] row = storedToday();
            return row != null && row[0] == 2 * MB && row[1] == MB && row[2] == MB && row[3] == MB / 2;
        }));
        first.onDestroy();
        started.remove(first);
        // Joining the first service's sampling thread keeps its final writes from overlapping the
        // second service.
        Thread thread = ReflectionHelpers.getField(first.speedRefresher, "thread");
        thread.join(3000);

        // This 1 MB passes while no service runs and is not expected in the row: 1 MB from the
        // first run plus 1 MB after the restart gives 2 MB, not 3.
        traffic((int) MB, 0, 0, 0);
        startService(null);
        traffic((int) MB, 0, 0, 0);
        assertTrue("the restarted service adds onto the stored row", within(5000, () -> {
            long[] row = storedToday();
            // A count of 1 means the restart added onto today's row rather than inserting a second
            // one.
            return row[2] == 2 * MB && row[0] == 2 * MB && row[4] == 1;
        }));
    }

    @Test
    public void periodicUpdateRedrawsThePlacedWidget() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProviderNew.class, R.layout.widget_layout_new);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // With no usage stored, the default plan shows in full as 1.00 GB.
        assertEquals("1.00 GB", text(widget, R.id.widget_available_text_view));
        // Clearing the record means the service found below was started after this point, not when
        // the widget was created.
        shadowOf(app).clearStartedServices();

        store(today(), 0, 0, 100 * MB, 24 * MB);
        startService(null);
        // 1024 - 124 = 900 MB, and 24 s allows for more than two 11-second beats.
        assertTrue(within(24000, () -> text(widget, R.id.widget_available_text_view).equals("900 MB")));
        assertEquals("124 MB", text(widget, R.id.widget_today_usage_text_view));
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_usage_image_view)).getDrawable());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SpeedometerService.class.getName(), service.getComponent().getClassName());

        widget.findViewById(R.id.widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warningOpensOnceADayWhenTodayPassesTheRecommendedAmount() throws Exception {
        // 600 MB of mobile use today is more than the 424 MB left, so it exceeds any daily share
        // of it.
        store(today(), 0, 0, 500 * MB, 100 * MB);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_average_daily_warning", false).commit();
        startService(null);
        pastNextBeat();
        // With the warning preference off, a full beat passes without the dialog opening.
        assertNull("switched off", shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_average_daily_warning", true).commit();
        final Intent[] warning = new Intent[1];
        // Turning the preference on takes effect without restarting the service, and the next beat
        // opens the dialog.
        assertTrue(within(24000, () -> (warning[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(RecommendedUsageWarningDialogActivity.class.getName(), warning[0].getComponent().getClassName());
        pastNextBeat();
        // A second beat on the same day opens nothing.
        assertNull("once a day", shadowOf(app).getNextStartedActivity());

        ActivityController<RecommendedUsageWarningDialogActivity> dialog =
                Robolectric.buildActivity(RecommendedUsageWarningDialogActivity.class, warning[0]).setup();
        LocalDate now = LocalDate.now();
        long daysToReset = ChronoUnit.DAYS.between(now, now.withDayOfMonth(1).plusMonths(1));
        // 1024 - 600 = 424 MB is left, spread over the days until the first of next month, since
        // no settlement day is set.
        String recommended = Tools.getFormatedUsageForSmallStatistics(424 * MB / daysToReset);
        assertEquals(recommended + " a day is the recommended mobile usage, and you have used more today. You have 424 MB left this month.",
                text(dialog.get().getWindow().getDecorView(), R.id.recommended_usage_warning_text_view));
        dialog.get().findViewById(R.id.recommended_usage_ignore_view).performClick();
        // Ignore only closes the dialog, while Details opens MainActivity and closes the dialog
        // too.
        assertTrue(dialog.get().isFinishing());

        RecommendedUsageWarningDialogActivity details =
                Robolectric.buildActivity(RecommendedUsageWarningDialogActivity.class, warning[0]).setup().get();
        details.findViewById(R.id.recommended_usage_details_view).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void bootStartsTheStickyServiceAndRemovingTheTaskSchedulesARestart() throws Exception {
        // The boot broadcast leads to a recorded start of SpeedometerService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SpeedometerService.class.getName(), start.getComponent().getClassName());

        SpeedometerService service = startService(start);
        // START_STICKY asks the system to recreate the service after killing it.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));

        // The time is read just before the call, and the alarm must fire exactly 1000 ms after it.
        long removedAt = SystemClock.elapsedRealtime();
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(removedAt + 1000, alarm.triggerAtTime);
        // The alarm's PendingIntent targets the service itself.
        assertEquals(SpeedometerService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The thread is taken before onDestroy, which is expected to end it within 3 s.
        Thread thread = ReflectionHelpers.getField(service.speedRefresher, "thread");
        service.onDestroy();
        started.remove(service);
        thread.join(3000);
        assertFalse("a destroyed service stops sampling", thread.isAlive());
    }
}
