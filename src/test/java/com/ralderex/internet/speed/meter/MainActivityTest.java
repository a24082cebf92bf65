package com.ralderex.internet.speed.meter;

import static com.ralderex.internet.speed.meter.StoredUsage.MB;
import static com.ralderex.internet.speed.meter.StoredUsage.store;
import static com.ralderex.internet.speed.meter.StoredUsage.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsPlanDaysToResetAndThirtyOneDays() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_monthly_data_plan", "2048").putInt("pref_key_settlement_day", 1).commit();
        store(today(), 0, 0, 40 * MB, 8 * MB);
        store(today() - 3, 7 * MB, 3 * MB, 0, 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("1.95 GB", text(activity, R.id.remaining_text_view));
        LocalDate now = LocalDate.now();
        long daysToReset = ChronoUnit.DAYS.between(now, now.withDayOfMonth(1).plusMonths(1));
        assertEquals(daysToReset + " day(s)", text(activity, R.id.next_settlement_text_view));
        ListView list = activity.findViewById(R.id.usage_list_view);
        assertEquals(32, list.getAdapter().getCount());
        View summary = list.getAdapter().getView(0, null, list);
        assertEquals("Last 31 days ", text(summary, R.id.usage_item_day_text_view));
        assertEquals("48.0 MB", text(summary, R.id.usage_item_mobile_usage_text_view));
        assertEquals("10.0 MB", text(summary, R.id.usage_item_wifi_usage_text_view));
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
