/*
 * Runs a foreground service that samples device traffic counters about once a second on a
 * background thread, turning the change into a speed in KB/s and into daily Wi-Fi and mobile byte
 * totals. SpeedRefresher owns the counters and the loop; each tick it reports to the service
 * through OnSpeedChangeListener, and the service redraws its ongoing notification with a speed
 * icon and usage text. Every few seconds the accumulated deltas are merged into a per-day SQLite
 * row. Less often it also tells the home-screen widget to update, reloads the summary statistics
 * and may open a warning screen once a day when mobile use passes the recommended daily amount.
 */
package com.ralderex.internet.speed.meter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.ralderex.internet.speed.meter.utils.DBaseHelper;
import com.ralderex.internet.speed.meter.utils.Tools;
import com.ralderex.internet.speed.meter.widget.WidgetProviderNew;

import java.util.Calendar;

public class SpeedometerService extends Service implements OnSpeedChangeListener {

    public SpeedometerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    Notification notification;
    NotificationCompat.Builder builder;

    NotificationManager notificationManager;
    PendingIntent pendingIntent;

    private float notificationLastSpeedValue = -1;
    private String notificationLastAvailableValue = "1 GB";
    private String notificationLastMobileTodayUsage = "0 MB";
    private String notificationLastWiFITodayUsage = "0 MB";

    /**
     * The same id is used by startForeground and by every later refresh, so each update replaces
     * the foreground notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 0x301;

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is posted before the refresher starts, so the ongoing
        // notification already exists when the first tick reports a speed.
        startForegroundService();           // чтобы система не вырубила
        speedRefresher = new SpeedRefresher(this);
        speedRefresher.startRefreshing();
    }

    SpeedRefresher speedRefresher;

    @Override
    public void onDestroy() {
        // Only clears the running flag; the worker thread ends after its current sleep and tick,
        // not at once.
        speedRefresher.stopRefreshing();
        super.onDestroy();
    }

    public void startForegroundService() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(),
                MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Builder, pendingIntent and notificationManager are kept in fields because
        // refreshNotification reuses them on every tick; it must not run before this method.
        builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.s0);
        notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Counters hold the last raw TrafficStats readings, the Delta fields hold bytes seen since the
     * last database write, and the DbToday fields hold today's totals already written.
     */
    private class SpeedRefresher {
        private boolean isRunning = true;
        private boolean isRightNowInitingDbValues = false;
        private OnSpeedChangeListener mListener;

        public SpeedRefresher (OnSpeedChangeListener listenner) {
            mListener = listenner;
            // Takes a first reading so the first tick's delta and speed measure only one interval,
            // not all traffic since boot.
            setUsageToIdentifiers();
        }

        private long wiFiRxBytes = 0;
        private long wiFiTxBytes = 0;
        private long mobileRxBytes = 0;
        private long mobileTxBytes = 0;

        private long wiFiDbTodayRxBytes = 0;
        private long wiFiDbTodayTxBytes = 0;

        private long mobileDbTodayRxBytes = 0;
        private long mobileDbTodayTxBytes = 0;

        private long wiFiDeltaRxBytes = 0;
        private long wiFiDeltaTxBytes = 0;

        private long mobileDeltaRxBytes = 0;
        private long mobileDeltaTxBytes = 0;


        private MainFragmentStatisticsPanelInfo info;

        private void setUsageToIdentifiers() {
            //Собственно текущая статистика тут
            mobileRxBytes = TrafficStats.getMobileRxBytes();
            mobileTxBytes = TrafficStats.getMobileTxBytes();
            // Wi-Fi is taken as whatever total traffic is not mobile, so any other interface is
            // counted as Wi-Fi too.
            wiFiRxBytes = TrafficStats.getTotalRxBytes() - mobileRxBytes; // We want to count only wifi's bytes
            wiFiTxBytes = TrafficStats.getTotalTxBytes() - mobileTxBytes;
        }

        private void setDeltaIdentifiersToZero() {
            wiFiDeltaRxBytes = wiFiDeltaTxBytes = mobileDeltaRxBytes = mobileDeltaTxBytes = 0;
        }


        private long lastDayDifference;
        /**
         * Writes stored totals plus pending deltas into today's row, then folds the deltas into
         * the running totals; the caller must zero the deltas right after, or the same bytes would
         * be added again on the next write.
         */
        private void setUsageToDbForToday() {
            int dayDifference = Tools.getTodayIntegerDaySinceStartPoint();

            // When the day index differs from the one recorded by the last load, the running
            // totals are reloaded for the current date (zero if it has no row yet) before the
            // deltas are added.
            if (dayDifference != lastDayDifference) {
                initUsageFromDbForToday ();
            }

            DBaseHelper dBaseHelper = new DBaseHelper(getApplicationContext(),
                    DBaseHelper.DAILY_USAGE_DB, 1);
            SQLiteDatabase sqLiteDatabase = dBaseHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("day", dayDifference);
            contentValues.put("wifi_down", wiFiDbTodayRxBytes + wiFiDeltaRxBytes);
            contentValues.put("wifi_up", wiFiDbTodayTxBytes + wiFiDeltaTxBytes);
            contentValues.put("mobile_down", mobileDbTodayRxBytes + mobileDeltaRxBytes);
            contentValues.put("mobile_up", mobileDbTodayTxBytes + mobileDeltaTxBytes);

            wiFiDbTodayRxBytes += wiFiDeltaRxBytes;
            wiFiDbTodayTxBytes += wiFiDeltaTxBytes;

            mobileDbTodayRxBytes += mobileDeltaRxBytes;
            mobileDbTodayTxBytes += mobileDeltaTxBytes;


            Cursor cursor = sqLiteDatabase.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null,
                    "day=?", new String[]{""+ dayDifference }, null, null, null);
            // One row per day: inserted when none exists for this day value, otherwise overwritten
            // with the new totals.
            if (cursor.getCount() == 0) {
                sqLiteDatabase.insert(DBaseHelper.DAILY_USAGE_DB_TABLE, null, contentValues);
            } else {
                sqLiteDatabase.update(DBaseHelper.DAILY_USAGE_DB_TABLE, contentValues, "day=?",
                        new String[] {""+ dayDifference });
            }

            cursor.close();
            sqLiteDatabase.close();
            dBaseHelper.close();
        }

        /**
         * Resets the running totals to zero and, when a row for today's date exists, replaces them
         * with its stored columns; it also records which day they belong to.
         */
        private void initUsageFromDbForToday () {
            wiFiDbTodayRxBytes = 0;
            wiFiDbTodayTxBytes = 0;
            mobileDbTodayRxBytes = 0;
            mobileDbTodayTxBytes = 0;

            DBaseHelper dBaseHelper = new DBaseHelper(getApplicationContext(),
                    DBaseHelper.DAILY_USAGE_DB, 1);
            SQLiteDatabase sqLiteDatabase = dBaseHelper.getReadableDatabase();
            Calendar c = Calendar.getInstance();
            int todayYear = c.get(Calendar.YEAR);
            int todayMonth = c.get(Calendar.MONTH) + 1;
            int todayDay = c.get(Calendar.DAY_OF_MONTH);
            // The day index is the number of days from 1970-01-01 to today's calendar date,
            // matching the "day" column used as the row key.
            int dayDifference = Tools.diffBitweenDates(todayYear, todayMonth, todayDay,
                    1970, 1, 1);

            Cursor cursor = sqLiteDatabase.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null,
                    "day=?", new String[]{""+dayDifference}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                wiFiDbTodayRxBytes = cursor.getLong(cursor.getColumnIndex("wifi_down"));
                wiFiDbTodayTxBytes = cursor.getLong(cursor.getColumnIndex("wifi_up"));
                mobileDbTodayRxBytes = cursor.getLong(cursor.getColumnIndex("mobile_down"));
                mobileDbTodayTxBytes = cursor.getLong(cursor.getColumnIndex("mobile_up"));
            }

            lastDayDifference = dayDifference;
            cursor.close();
            sqLiteDatabase.close();
            dBaseHelper.close();
        }


        private long monthDaySecondAgo;

        /**
         * The Thread is a field, so startRefreshing can start it only once; a second start would
         * throw IllegalThreadStateException.
         */
        private Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.
                        getDefaultSharedPreferences(getApplicationContext());

                info = Tools.getSmallStatistic(getApplicationContext(), sp);

                while (isRunning) {
                    try {
                        // A one-second sleep sets the sampling interval, so the byte difference
                        // per tick is taken as bytes per second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.i("tags", "Error ocured");
                    }

                    long totalUsageBytesSecondAgo = wiFiRxBytes + wiFiTxBytes + mobileRxBytes + mobileTxBytes;

                    // Subtracting the old reading and adding the new one nets each delta by the
                    // change since the last tick: an old Wi-Fi Rx of 1000 and a new one of 1500
                    // add 500.
                    wiFiDeltaRxBytes -= wiFiRxBytes;
                    wiFiDeltaTxBytes -= wiFiTxBytes;
                    mobileDeltaRxBytes -= mobileRxBytes;
                    mobileDeltaTxBytes -= mobileTxBytes;

                    setUsageToIdentifiers(); // set rxBytes to TrafficStats now

                    wiFiDeltaRxBytes += wiFiRxBytes;
                    wiFiDeltaTxBytes += wiFiTxBytes;
                    mobileDeltaRxBytes += mobileRxBytes;
                    mobileDeltaTxBytes += mobileTxBytes;

                    long totalUsageBytes = wiFiRxBytes + wiFiTxBytes + mobileRxBytes + mobileTxBytes;
                    // Speed in KB/s from the change across all four counters; a rise of 51200
                    // bytes in one tick gives 50.0.
                    float currentSpeed = (float) ((totalUsageBytes - totalUsageBytesSecondAgo) / 1024.0);

                    if (mListener != null) {
                        int speedResId = getIconIdBySpeed(currentSpeed);
                        mListener.onSpeedChanged(speedResId, currentSpeed, info);
                    }

                    int monthDayNow = Calendar.getInstance().get(Calendar.DATE);
                    if(monthDayNow != monthDaySecondAgo) {
                    }
                    monthDaySecondAgo = monthDayNow;


                    // Runs only on ticks whose wall-clock second is a multiple of 3; deltas keep
                    // accumulating across the ticks in between, so no bytes are dropped when a
                    // write is skipped.
                    if (System.currentTimeMillis() / 1000 % 3 == 0) {  // Каждые 3 секунды записываем в БД
                        setUsageToDbForToday();
                        setDeltaIdentifiersToZero();
                    }

                    // On seconds that are multiples of 11 this broadcasts an update to all placed
                    // widgets and reloads the summary statistics shown in the notification.
                    if (System.currentTimeMillis() / 1000 % 11 == 0) {
                        Intent intent = new Intent(SpeedometerService.this, WidgetProviderNew.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        int[] appWidgetIds = AppWidgetManager.getInstance(getApplication())
                                .getAppWidgetIds(new ComponentName(getApplication(),
                                        WidgetProviderNew.class));
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                        sendBroadcast(intent);

                        info = Tools.getSmallStatistic(getApplicationContext(), sp);

                        // Compares against today's mobile totals as last written to the database;
                        // bytes still held in the deltas are not included.
                        if (info.recommendedPerDayInBytes < mobileDbTodayRxBytes + mobileDbTodayTxBytes) {
                            sp = PreferenceManager.getDefaultSharedPreferences(SpeedometerService.this);
                            int lastWarniShow = sp.getInt("extra.last.warning.show.date", 0);
                            int today = Tools.getTodayIntegerDaySinceStartPoint();
                            // The warning is skipped when the preference is off (it defaults to
                            // on) or it was already shown today; otherwise today is stored first,
                            // so it appears at most once per day.
                            if (!sp.getBoolean("pref_key_average_daily_warning", true)
                                || lastWarniShow == today) {
                            } else {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putInt ("extra.last.warning.show.date", today);
                                editor.commit();
                                // показываем ему надпись +-
                                if (info.recommendedPerDayInBytes > 0) {
                                    Intent in = new Intent(SpeedometerService.this,
                                            RecommendedUsageWarningDialogActivity.class);
                                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(in);
                                }
                            }
                        }

                    }
                }
            }
        });

        /**
         * Maps a speed in KB/s to a drawable named after its value; getIdentifier returns 0 when
         * no such drawable exists.
         */
        private int getIconIdBySpeed(float currentSpeed) {
            int res = -1;
            float roundFloat = Tools.roundFloat(currentSpeed, 1);
            StringBuilder strSpeedId = new StringBuilder("" + roundFloat);
            // Values below 1 other than zero, negative ones included, use the decimal with its
            // point replaced by 'a': 0.5 becomes "s0a5".
            if(roundFloat < 1 && roundFloat != 0){
                strSpeedId = new StringBuilder
                        (strSpeedId.toString().replace('.', 'a').
                                replace(',' , 'a'));
                res = getResources().getIdentifier("s"+ (strSpeedId.toString()),
                        "drawable", getPackageName());
            }else if(roundFloat == 0){
                res = getResources().getIdentifier("s" + 0, "drawable",
                        getPackageName());
            }
            else if(((int) roundFloat) <= 999){
                res = getResources().getIdentifier("s" + (((int) roundFloat)),
                        "drawable", getPackageName());
            } else{
                // Above that the speed is shown in MB/s: 1536 KB/s rounds to 1.5 and becomes
                // "sm1a5", 2048 becomes "sm2" because whole values drop the decimal, and anything
                // above 10 uses "sm10plus".
                float roundedMegabytes = Tools.roundFloat(roundFloat / 1024, 1);
                strSpeedId = new StringBuilder("" + roundedMegabytes);
                strSpeedId = new StringBuilder(strSpeedId.toString().replace('.', 'a')
                        .replace(',', 'a'));
                if(roundedMegabytes <= 10){
                    if((int)roundedMegabytes == roundedMegabytes){
                        res = getResources().getIdentifier("sm" + (((int)roundedMegabytes)),
                                "drawable", getPackageName());
                    }else{
                        res = getResources().getIdentifier("sm" + strSpeedId.toString(),
                                "drawable", getPackageName());
                    }
                }else{
                    res = getResources().getIdentifier("sm" + 10 + "plus",
                            "drawable", getPackageName());
                }
            }
            return res;
        }

        public void startRefreshing () {
            isRunning = true;
            // Today's totals are loaded and the date noted before the thread starts, so the first
            // write builds on the stored row.
            initUsageFromDbForToday();
            monthDaySecondAgo = Calendar.getInstance().get(Calendar.DATE);
            thread.start();
        }

        public void stopRefreshing () {
            isRunning = false;
        }


        private static final int HANDLER_SHOW_RECOMMENDED_USAGE_WARNING_DIALOG = 0x1;

        /**
         * Built on the thread that creates SpeedRefresher, so messages are handled there; message
         * code 1 inflates the warning layout into a dialog and shows it.
         */
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case HANDLER_SHOW_RECOMMENDED_USAGE_WARNING_DIALOG:
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SpeedometerService.this);
                        LayoutInflater li = (LayoutInflater)
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = li.inflate(R.layout.recommended_usage_warning_layout, null);
                        alertDialogBuilder.setView(view);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                }
                // Returning false also lets the Handler's own handleMessage see the message.
                return false;
            }
        });

    }


    /**
     * Called from the refresher thread on every tick; it rebuilds the whole custom view from the
     * given statistics and speed and reposts it under the foreground notification id.
     */
    public void refreshNotification(int speedResId,
                                    float speedValue,
                                    MainFragmentStatisticsPanelInfo info) {

            builder.setSmallIcon(speedResId);

            RemoteViews contentView = new RemoteViews(getPackageName(),
                                R.layout.custom_notification);

        contentView.setTextViewText(R.id.notification_available_text_view,
                getResources().getString(R.string.available) + " " +
                                    info.remainingThisMonth);

        contentView.setTextViewText(R.id.notification_today_mobile_usage_text_view,
                getResources().getString(R.string.mobile) + " " +
                                    info.mobileTodayUsage);

        contentView.setTextViewText(R.id.notification_today_wifi_usage_text_view,
                getResources().getString(R.string.wifi) + " " +
                                    info.wifiTodayUsage);

        String speedValueText;
            // Under 10 KB/s one decimal is shown (3.25 gives "3.3 KB/s"), up to 1022.x whole KB/s,
            // and from 1023 MB/s with one decimal (2048 gives "2.0 MB/s"); the format uses the
            // default locale's decimal mark.
            if (speedValue < 10)
                speedValueText = String.format("%.1f KB/s", speedValue);
            else if (speedValue < 1023)
                speedValueText = (int)speedValue + " KB/s";
            else
                speedValueText = String.format("%.1f MB/s", speedValue/1024f);
        contentView.setTextViewText(R.id.notification_speed_text_view,
                getResources().getString(R.string.speed) + " " +
                    speedValueText);

        builder.setContent(contentView);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        builder.setStyle(bigTextStyle);

            builder.setOngoing(true);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();

            // The notification is cancelled first and then posted again under the same id.
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager.notify(NOTIFICATION_ID, notification);//      refresh
    }

    @Override


    public void onSpeedChanged(int speedResId,
                               float speedValue,
                               MainFragmentStatisticsPanelInfo info) {
        refreshNotification(speedResId, speedValue, info);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // START_STICKY asks the system to recreate the service after it is killed; all work starts
        // in onCreate, so nothing is needed here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("tags", "TASKKKKKK");
        // When the app's task is swiped away, a one-shot alarm restarts this service one second
        // later; ELAPSED_REALTIME fires by uptime and does not wake a sleeping device.
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }




}
