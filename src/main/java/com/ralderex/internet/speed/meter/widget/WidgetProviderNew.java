/*
 * Refreshes every placed instance of the home-screen widget, building each view from the widget
 * layout. Each instance shows this month's remaining amount and today's mobile usage from
 * Tools.getSmallStatistic, plus a ring image drawn by WidgetUsageCircleNew from the
 * remaining-to-plan ratio. Tapping the widget opens MainActivity, and SpeedometerService is
 * started after each update.
 */
package com.ralderex.internet.speed.meter.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralderex.internet.speed.meter.MainActivity;
import com.ralderex.internet.speed.meter.MainFragmentStatisticsPanelInfo;
import com.ralderex.internet.speed.meter.R;
import com.ralderex.internet.speed.meter.SpeedometerService;
import com.ralderex.internet.speed.meter.utils.Tools;

public class WidgetProviderNew extends AppWidgetProvider {

    SharedPreferences sp;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Kept in a field and set before the loop so the statistics lookup reads current
        // preferences on every update.
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            Intent intent = new Intent(context, MainActivity.class);
            // Request code 0 with an identical intent makes all instances share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_new);
            remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // Recomputed per widget, although every instance receives the same values.
            MainFragmentStatisticsPanelInfo statisticsPanelInfo = Tools.getSmallStatistic(context, sp);

            remoteViews.setTextViewText(R.id.widget_available_text_view, statisticsPanelInfo.remainingThisMonth);
            remoteViews.setTextViewText(R.id.widget_today_usage_text_view, statisticsPanelInfo.mobileTodayUsage);

            WidgetUsageCircleNew usageCircle = new WidgetUsageCircleNew(context);
            Bitmap usageBitmap = usageCircle.getCircleBitmap(statisticsPanelInfo.remainingAndMonthlyPlanRatio);
            remoteViews.setImageViewBitmap(R.id.widget_usage_image_view, usageBitmap);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            // Inside the loop, so the service start is requested once per widget id, and not at
            // all for an empty id array.
            context.startService(new Intent(context, SpeedometerService.class));
        }
        Log.i("tags", "UPDTAE!!!!!!!!!!!!!!!!!!!!!!!!!!!" + appWidgetIds.length);
    }
}
