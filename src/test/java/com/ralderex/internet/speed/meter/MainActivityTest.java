/*
 * Robolectric tests of the main screen. Each test seeds preferences and the daily usage table
 * through StoredUsage, launches MainActivity, drives its views by clicks, text edits, scrolls and
 * touches, and reads back text, preferences and private fields. The helpers idle the main looper
 * after launch, read a view's text by id, read the graph's recommended amount by reflection, send
 * a single touch down, and capture every string a view draws.
 */
package com.ralderex.internet.speed.meter;

import static com.ralderex.internet.speed.meter.StoredUsage.MB;
import static com.ralderex.internet.speed.meter.StoredUsage.store;
import static com.ralderex.internet.speed.meter.StoredUsage.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.ralderex.internet.speed.meter.picker.NumberPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsPlanDaysToResetAndThirtyOneDays() {
        // The plan is 2048 MB, with the reset on the first of the month.
        prefs().edit().putString("pref_key_monthly_data_plan", "2048").putInt("pref_key_settlement_day", 1).commit();
        // Today has 48 MB of mobile use, and three days ago has 10 MB of Wi-Fi.
        store(today(), 0, 0, 40 * MB, 8 * MB);
        store(today() - 3, 7 * MB, 3 * MB, 0, 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // 2048 minus today's 48 MB of mobile leaves 2000 MB, and 2000 / 1024 = 1.953 shows as 1.95
        // GB; the Wi-Fi row does not count against the plan.
        assertEquals("1.95 GB", text(activity, R.id.remaining_text_view));
        LocalDate now = LocalDate.now();
        long daysToReset = ChronoUnit.DAYS.between(now, now.withDayOfMonth(1).plusMonths(1));
        assertEquals(daysToReset + " day(s)", text(activity, R.id.next_settlement_text_view));
        ListView list = activity.findViewById(R.id.usage_list_view);
        // There is one summary row plus one row for each of the last 31 days; the summary adds the
        // days up to 48 MB mobile and 10 MB Wi-Fi.
        assertEquals(32, list.getAdapter().getCount());
        View summary = list.getAdapter().getView(0, null, list);
        assertEquals("Last 31 days ", text(summary, R.id.usage_item_day_text_view));
        assertEquals("48.0 MB", text(summary, R.id.usage_item_mobile_usage_text_view));
        assertEquals("10.0 MB", text(summary, R.id.usage_item_wifi_usage_text_view));
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work posted during setup before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static long recommendedOnGraph(MainActivity activity) {
        // ReflectionHelpers.getField is generic, so the declared long return type makes it unbox
        // the field's value.
        return ReflectionHelpers.getField(activity.findViewById(R.id.usage_graph_view), "dailyRecommendedUsage");
    }

    @Test
    public void arrowsMoveBetweenPagesAndShowThenRequestTheInterstitial() {
        MainActivity activity = launch();
        UsageViewPager pager = activity.findViewById(R.id.usage_view_pager);
        // The private field is read by reflection so the test can follow the ad's loaded state.
        InterstitialAd interstitial = ReflectionHelpers.getField(activity, "interstitial");
        assertTrue(interstitial.isLoaded());

        activity.findViewById(R.id.scroll_right).performClick();
        // There are two pages: a right click from the first moves to index 1, a second right click
        // stays there, and left clicks stop at index 0 the same way.
        assertEquals(1, pager.getCurrentItem());
        assertFalse("reaching the plan page shows the loaded ad", interstitial.isLoaded());
        activity.findViewById(R.id.scroll_right).performClick();
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.scroll_left).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue("back on the first page a new ad is requested", interstitial.isLoaded());
        activity.findViewById(R.id.scroll_left).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void planIsSavedOnlyWhenWholeAndAtLeast100() {
        MainActivity activity = launch();
        EditText plan = activity.findViewById(R.id.data_size_edit_text);
        View ok = activity.findViewById(R.id.usage_size_ok);
        View cancel = activity.findViewById(R.id.usage_size_cancel);
        // The plan field starts at 1024, and the OK and cancel controls stay hidden until its text
        // changes.
        assertEquals("1024", plan.getText().toString());
        assertEquals(View.INVISIBLE, ok.getVisibility());
        long recommendedBefore = recommendedOnGraph(activity);

        plan.setText("2048");
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        ok.performClick();
        assertEquals("2048", prefs().getString("pref_key_monthly_data_plan", null));
        assertEquals("2.00 GB", text(activity, R.id.remaining_text_view));
        // The recommended daily amount scales with the plan, so doubling 1024 to 2048 doubles it,
        // within 1 byte to allow for integer division.
        assertEquals(2 * recommendedBefore, recommendedOnGraph(activity), 1);
        assertEquals(View.INVISIBLE, ok.getVisibility());
        assertEquals(View.INVISIBLE, cancel.getVisibility());

        // Empty, fractional and below-100 entries are all refused: the field goes back to the
        // saved 2048 and the preference keeps it.
        for (String rejected : new String[]{"", "150.5", "99"}) {
            plan.setText(rejected);
            ok.performClick();
            assertEquals("2048", plan.getText().toString());
            assertEquals("2048", prefs().getString("pref_key_monthly_data_plan", null));
        }

        plan.setText("500");
        cancel.performClick();
        assertEquals("2048", plan.getText().toString());
        assertEquals(View.INVISIBLE, ok.getVisibility());

        plan.setText("100");
        // The keyboard's done action saves the same way OK does, and 100 is accepted as the lowest
        // plan; with nothing stored, all 100 MB remain.
        plan.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("100", prefs().getString("pref_key_monthly_data_plan", null));
        assertEquals("100 MB", text(activity, R.id.remaining_text_view));
        assertEquals(View.INVISIBLE, ok.getVisibility());
    }

    @Test
    public void recreatedScreenBuildsItsOwnPagesAndSavesThePlan() {
        // Recreating the activity destroys the first instance and builds a new one; the plan still
        // saves through the new instance's views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.data_size_edit_text)).setText("2048");
        activity.findViewById(R.id.usage_size_ok).performClick();
        assertEquals("2.00 GB", text(activity, R.id.remaining_text_view));
    }

    @Test
    public void pickerSavesSettlementDayAndRewritesTheLabel() {
        MainActivity activity = launch();
        NumberPickerView picker = activity.findViewById(R.id.data_plan_number_picker);
        // The scrolling touch layer is the picker's last child, and child 1 gives the width of one
        // day cell.
        HorizontalScrollView touchLayer = (HorizontalScrollView) picker.getChildAt(picker.getChildCount() - 1);
        int cell = picker.getChildAt(1).getWidth();
        LocalDate now = LocalDate.now();
        // The ordinal labels are indexed by day; slots 0 and 4 are never read.
        String[] labels = {null, "1st", "2nd", "3rd", null, "5th"};

        for (int day : new int[]{2, 3, 5, 1}) {
            // Scrolling to the middle of cell day - 1 selects that day; for example, day 3 with
            // 100 px cells scrolls to 250.
            touchLayer.scrollTo(cell * (day - 1) + cell / 2, 0);
            assertEquals(day, prefs().getInt("pref_key_settlement_day", 0));
            assertEquals("Resets every " + labels[day] + " day of month",
                    text(activity, R.id.data_plan_settlement_day_text_view));
            // A day later in this month than today resets this month, and today or an earlier day
            // resets next month; on the 10th, day 5 gives the 5th of next month.
            LocalDate reset = day > now.getDayOfMonth() ? now.withDayOfMonth(day) : now.plusMonths(1).withDayOfMonth(day);
            assertEquals(ChronoUnit.DAYS.between(now, reset) + " day(s)", text(activity, R.id.next_settlement_text_view));
        }
    }

    @Test
    public void touchingTheGraphSelectsTheDayUnderIt() {
        store(today(), 0, 0, 4 * MB, MB);
        MainActivity activity = launch();
        GalaxyUsageGraphView graph = activity.findViewById(R.id.usage_graph_view);
        // Today holds 4 + 1 = 5 MB of mobile use, and the label shows the month name, the day and
        // the amount.
        String todayLabel = "mobile : " + LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM dd", Locale.getDefault())) + " : 5.00 MB";
        String oldestLabel = "mobile : " + LocalDate.now().minusDays(30).format(DateTimeFormatter.ofPattern("MMMM dd", Locale.getDefault())) + " : 0.00 MB";

        // The rightmost pixel selects today, x 0 selects the day 30 days back, and a touch past
        // the right edge is clamped to today.
        touch(graph, graph.getWidth() - 1);
        assertTrue(drawnText(graph).contains(todayLabel));
        touch(graph, 0);
        assertTrue(drawnText(graph).contains(oldestLabel));
        touch(graph, graph.getWidth() + 100);
        assertTrue("a touch past the edge selects the last day", drawnText(graph).contains(todayLabel));
    }

    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at y 10 is sent, with no move or up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    private static List<String> drawnText(View view) {
        final List<String> texts = new ArrayList<>();
        // This Canvas draws over a view-sized bitmap; its four-argument String drawText is
        // overridden to record the text instead of painting it, while other text overloads still
        // draw normally.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * The Activity overload looks the view up in the window's decor view.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
