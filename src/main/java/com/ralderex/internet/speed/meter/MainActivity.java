/*
 * Main screen of the speed meter: a swipeable two-page pager above a graph and a list of the last
 * 31 days of usage. onCreate loads an interstitial ad and builds the pager, whose adapter
 * constructor creates the page fragments into activity fields. It then starts SpeedometerService
 * and reads daily usage from SQLite once, handing that one list to both the list adapter and the
 * graph. The first page shows remaining data and days to settlement around a wave animation, and
 * the second edits the plan size and settlement day. Each saved edit is committed to the default
 * preferences and then runs the wave page's refreshPrefs and the activity's refreshPrefs, which
 * re-read the figures through Tools.
 */
package com.ralderex.internet.speed.meter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralderex.internet.speed.meter.picker.NumberPickerView;
import com.ralderex.internet.speed.meter.picker.OnNumberPickerNumberChangeListener;
import com.ralderex.internet.speed.meter.utils.DBaseHelper;
import com.ralderex.internet.speed.meter.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message code for the wave page's handler; any other code does nothing, but the handler still
     * reports the message as handled.
     */
    public static final int HANDLER_SET_WAVE_PARAMS = 1;
    /**
     * Page count the adapter reports, so getItem is only asked for positions 0 and 1.
     */
    public static final int WAVE_FRAGMENT_COUNTS = 2;
    UsageViewPager viewPager;
    /**
     * Set by the PageAdapter constructor; DataPlanFragment calls its refreshPrefs after saving a
     * setting.
     */
    WaveFragment waveFragment;
    DataPlanFragment dataPlanFragment;
    RewardFragment rewardFragment;
    SharedPreferences sp;
    GalaxyUsageGraphView usageGraphView;
    ListView usageListView;
    UsageAdapter usageAdapter;
    private InterstitialAd interstitial;
    /**
     * Replaced in onCreate by the list getSQLData builds; the adapter and the graph both hold that
     * same list object.
     */
    List<UsageItem> usageItemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are inner fragments kept in fields and built anew below, so neither the saved
        // fragments nor the pager's saved pages are restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // The interstitial is loaded once here; the page listener below shows it and reloads it.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Final so the page listener can reuse the same request when it reloads the ad.
        final AdRequest in_adRequest = new AdRequest.Builder().build();

        interstitial.loadAd(in_adRequest);
        // Default preferences shared by the fragments for the data plan size and the settlement
        // day.
        sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // This listener only logs the changed key; nothing is refreshed from here.
        sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.i("tags", key);
            }
        });
        // Read before the pager is built; only recommendedPerDayInBytes is used, for the graph at
        // the end of onCreate.
        MainFragmentStatisticsPanelInfo info = Tools.getSmallStatistic(this, sp);


        findViewById(R.id.scroll_left).setOnClickListener(MainActivity.this);
        findViewById(R.id.scroll_right).setOnClickListener(MainActivity.this);
        viewPager = (UsageViewPager) findViewById(R.id.usage_view_pager);
        viewPager.setSaveEnabled(false);
        // The adapter constructor also creates the page fragments and stores them in the
        // activity's fields, so those fields are set from here on.
        PageAdapter mAdapter = new PageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);


        viewPager.setCurrentItem(0, true);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moving to the data plan page shows the interstitial if it has finished loading;
                // returning to page 0 requests a new one only when none is loaded or loading, so
                // requests are not stacked.
                if (position == 1 && interstitial.isLoaded()) {
                    interstitial.show();
                }
                if (position == 0 && !interstitial.isLoaded() && !interstitial.isLoading())
                    interstitial.loadAd(in_adRequest);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        refreshData();

        //start service
        startService(new Intent(this, SpeedometerService.class));


        //statistics part
        usageGraphView = (GalaxyUsageGraphView) findViewById(R.id.usage_graph_view);
        usageListView = (ListView) findViewById(R.id.usage_list_view);
        // Gives 32 items: a 31-day summary first, then today back to 30 days ago. Because the same
        // list goes to the adapter and the graph, refreshPrefs can pass it to the graph again
        // without re-reading the database.
        usageItemList = getSQLData(MainActivity.this);
        usageAdapter = new UsageAdapter(MainActivity.this, usageItemList);
        usageListView.setAdapter(usageAdapter);
        usageGraphView.setData(usageItemList, info.recommendedPerDayInBytes);

    }

    public void refreshData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scroll_left:
                // ViewPager clamps the target index to its pages, so pressing left on page 0 or
                // right on the last page leaves the page unchanged.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                break;
            case R.id.scroll_right:
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                break;
            default:
                break;
        }
    }


    class PageAdapter extends FragmentStatePagerAdapter {

        /**
         * The fragments are created once here, not in getItem, so the activity can reach each page
         * through its fields; getItem returns these same instances every time.
         */
        public PageAdapter(FragmentManager fm) {
            super(fm);
            waveFragment = new WaveFragment();
            dataPlanFragment = new DataPlanFragment();
            rewardFragment = new RewardFragment();
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = waveFragment;
                    break;
                case 1:
                    fragment = dataPlanFragment;
                    break;

                case 2:
                    fragment = dataPlanFragment;
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return WAVE_FRAGMENT_COUNTS;
        }
    }

    /**
     * First page: remaining data and days to the next settlement around an animated circular wave.
     * It is updated through refreshPrefs after the data plan page saves a change.
     */
    class WaveFragment extends Fragment {

        WaveView waveView;
        WaveHelper mWaveHelper;
        TextView settlementTextView;
        TextView remainingTextView;
        /**
         * The fragment, and so this handler, is created on the main thread, which lets the polling
         * thread below pass the resizing work back to the UI thread.
         */
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_SET_WAVE_PARAMS:
                        // Makes the wave a square whose side is its laid-out height, centred in
                        // the parent; for example, a view laid out at 1080x600 becomes 600x600.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                waveView.getHeight(), waveView.getHeight());
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        waveView.setLayoutParams(params);
                        waveView.setBorder(10, Color.parseColor("#FF34933F"));
                        waveView.setWaveColor(0, Color.parseColor("#FF46AB4F"));
                        break;
                }
                return true;
            }
        });


        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.usage_wave_layout, null);
            AdView adView = (AdView) v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);

            // Remaining data comes from Tools.getSmallStatistic and the day count from
            // Tools.getDaysInNextSettlement, both given the shared preferences.
            MainFragmentStatisticsPanelInfo info = Tools.getSmallStatistic(MainActivity.this, sp);
            int daysInNextSettlement = Tools.getDaysInNextSettlement(MainActivity.this, sp);
            settlementTextView = (TextView) v.findViewById(R.id.next_settlement_text_view);
            remainingTextView = (TextView) v.findViewById(R.id.remaining_text_view);
            remainingTextView.setText(info.remainingThisMonth);
            settlementTextView.setText(daysInNextSettlement + " " + getResources().getString(R.string.day_s));
            waveView = (WaveView) v.findViewById(R.id.wave);
            mWaveHelper = new WaveHelper(waveView);
            waveView.setShapeType(WaveView.ShapeType.CIRCLE);
            // The water level is fixed at half full whatever the usage; mWaveHelper.start then
            // begins the animation.
            waveView.setWaterLevelRatio(0.5f);
            mWaveHelper.start();

            // wait until the wave view is laid out before sizing it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 20 ms off the main thread until the view has a nonzero width,
                    // meaning layout has run; an interrupt only prints its trace, and polling
                    // continues.
                    while (waveView.getWidth() * waveView.getWidth() == 0) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The resizing is handed to the handler because views may only be changed on
                    // the main thread.
                    handler.sendEmptyMessage(HANDLER_SET_WAVE_PARAMS);
                }
            }).start();

            return v;
        }

        /**
         * Re-reads both values after a preference change and writes them to the text views set in
         * onCreateView, so that view must already exist.
         */
        private void refreshPrefs() {
            int daysInNextSettlement = Tools.getDaysInNextSettlement(MainActivity.this, sp);
            MainFragmentStatisticsPanelInfo info = Tools.getSmallStatistic(MainActivity.this, sp);
            remainingTextView.setText(info.remainingThisMonth);
            settlementTextView.setText(daysInNextSettlement + " day(s)");
        }

    }

    /**
     * Recomputes the recommended daily bytes for the graph using the list already loaded; the 31
     * days of data are not read again.
     */
    public void refreshPrefs() {
        MainFragmentStatisticsPanelInfo info = Tools.getSmallStatistic(MainActivity.this, sp);
        usageGraphView.setData(usageItemList, info.recommendedPerDayInBytes);
    }

    /**
     * Second page: edits the monthly data plan size and the settlement day, storing both in the
     * default preferences and then refreshing the wave page and the graph.
     */
    public class DataPlanFragment extends Fragment {
        View v;

        // a data size is accepted only if it is a number of at least 100
        private boolean isValidDataSize(String text) {
            // Text that does not parse as an int is rejected too, such as an empty field or
            // 3000000000, which is above Integer.MAX_VALUE; "99" fails and "1024" passes.
            try {
                return Integer.parseInt(text) >= 100;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            v = inflater.inflate(R.layout.usage_data_plan_layout, null);
            final EditText dataSizeEditText = (EditText) v.findViewById(R.id.data_size_edit_text);
            // Filled before the TextWatcher is added further down, so loading the stored value
            // (default "1024") does not reveal the OK and Cancel buttons.
            dataSizeEditText.setText(sp.getString("pref_key_monthly_data_plan", "1024"));
            final Button usageSizeCancelButton = (Button) v.findViewById(R.id.usage_size_cancel);
            final Button usageSizeOkButton = (Button) v.findViewById(R.id.usage_size_ok);
            // Both buttons stay hidden until the field is edited.
            usageSizeCancelButton.setVisibility(View.INVISIBLE);
            usageSizeOkButton.setVisibility(View.INVISIBLE);

            View.OnClickListener usageSizeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves OK and Cancel, which are told apart by view id.
                    if (v.getId() == R.id.usage_size_ok) {

                        // Invalid input is dropped by restoring the stored plan size; no error is
                        // shown.
                        if (!isValidDataSize(dataSizeEditText.getText().toString())) {
                            String usageSize = sp.getString("pref_key_monthly_data_plan", "1024");
                            dataSizeEditText.setText(usageSize);

                        } else {

                            // commit writes synchronously, so the two refresh calls that follow,
                            // which pass sp to Tools, read the new size.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("pref_key_monthly_data_plan", dataSizeEditText.getText().toString());
                            editor.commit();
                            waveFragment.refreshPrefs();
                            refreshPrefs();
                        }

                    } else if (v.getId() == R.id.usage_size_cancel) {
                        String usageSize = sp.getString("pref_key_monthly_data_plan", "1024");
                        dataSizeEditText.setText(usageSize);
                    }
                    // Hiding comes after any setText above, because setText fires the TextWatcher
                    // that makes the buttons visible again.
                    usageSizeCancelButton.setVisibility(View.INVISIBLE);
                    usageSizeOkButton.setVisibility(View.INVISIBLE);
                    // Closes the keyboard using the clicked button's window token.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            };

            usageSizeCancelButton.setOnClickListener(usageSizeListener);
            usageSizeOkButton.setOnClickListener(usageSizeListener);


            final TextView settlementDayTextView = (TextView) v.findViewById(R.id.data_plan_settlement_day_text_view);
            final NumberPickerView numberPicker = (NumberPickerView) v.findViewById(R.id.data_plan_number_picker);
            numberPicker.setOnNumberPickerNumberChangeListener(new OnNumberPickerNumberChangeListener() {
                @Override
                public void onNumberChanged(int number) {
                    String numberGr;
                    // Days 1 to 3 use ordinal strings from resources; any other day is the number
                    // followed by the suffix string, so 21 gives "21" plus the suffix.
                    if (number == 1) numberGr = getResources().getString(R.string.first);
                    else if (number == 2) numberGr = getResources().getString(R.string.second);
                    else if (number == 3) numberGr = getResources().getString(R.string.third);
                    else
                        numberGr = number + getResources().getString(R.string.suffix);
                    // Each picker change is saved at once and both refreshes run, whereas the size
                    // field waits for OK or Enter.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("pref_key_settlement_day", number);
                    editor.commit();
                    waveFragment.refreshPrefs();
                    refreshPrefs();
                    settlementDayTextView.setText(getResources().getString(R.string.data_plan_resets_every) + " " + numberGr + " " + getResources().getString(R.string.day_of_month));
                }
            });
            // The stored day defaults to 1 when unset, and its label is built the same way as in
            // the picker listener.
            int startupSetlementDay = sp.getInt("pref_key_settlement_day", 1);
            String numberGr;
            if (startupSetlementDay == 1) numberGr = getResources().getString(R.string.first);
            else if (startupSetlementDay == 2) numberGr = getResources().getString(R.string.second);
            else if (startupSetlementDay == 3) numberGr = getResources().getString(R.string.third);
            else
                numberGr = startupSetlementDay + getResources().getString(R.string.suffix);
            settlementDayTextView.setText(getResources().getString(R.string.data_plan_resets_every) + " " + numberGr + " " + getResources().getString(R.string.day_of_month));
            numberPicker.setSelectedNumber(startupSetlementDay);

            dataSizeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any change reveals OK and Cancel, including a setText made by the code
                    // itself.
                    usageSizeCancelButton.setVisibility(View.VISIBLE);
                    usageSizeOkButton.setVisibility(View.VISIBLE);
                }
            });

            dataSizeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Either a hardware Enter key event or the keyboard's Done action triggers the
                    // same validation and save as the OK button.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        // enter or done pressed
                        Log.i("tags", "Enter pressed");

                        if (!isValidDataSize(dataSizeEditText.getText().toString())) {
                            String usageSize = sp.getString("pref_key_monthly_data_plan", "1024");
                            dataSizeEditText.setText(usageSize);

                        } else {

                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("pref_key_monthly_data_plan", dataSizeEditText.getText().toString());
                            editor.commit();
                            waveFragment.refreshPrefs();
                            refreshPrefs();
                        }

                        // As with the buttons, hiding comes after any restoring setText so the
                        // watcher does not show them again.
                        usageSizeCancelButton.setVisibility(View.INVISIBLE);
                        usageSizeOkButton.setVisibility(View.INVISIBLE);
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });

            return v;
        }


    }


    /**
     * Inflates the video_reward layout and adds no behaviour of its own.
     */
    class RewardFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.video_reward, null);

            return v;
        }
    }


    /**
     * Builds one item for each day from today back 30 days, newest first, from the daily usage
     * database, and then puts a summary item in front.
     */
    private List<UsageItem> getSQLData(Context context) {
        List<UsageItem> usageItems = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int yearN = calendar.get(Calendar.YEAR);
        int monthN = calendar.get(Calendar.MONTH) + 1;
        int dayN = calendar.get(Calendar.DAY_OF_MONTH);

        // Today's day number counted from 1970/1/1 by Tools; dates are rebuilt from the stored day
        // column using the same origin.
        int d = Tools.diffBitweenDates(yearN, monthN, dayN, 1970, 1, 1);
        DBaseHelper dBaseHelper = new DBaseHelper(context, DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase base = dBaseHelper.getReadableDatabase();
        // summary item holding the totals of the last 31 days
        UsageItem allMonthInfo = new UsageItem();
        allMonthInfo.day = getResources().getString(R.string.last_31_days);
        // Runs 31 times; for example, d = 19000 visits 19000 down to 18970.
        for (int i = d; i >= d - 30; i--) {
            Cursor c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null, "day=?", new String[]{i + ""}, null, null, "day DESC");
            UsageItem item = new UsageItem();
            // For a day that has rows, the cursor's last row is used; upload and download are
            // summed per network, and only these days add to the summary totals.
            if (c.getCount() != 0) {
                if (c.moveToLast()) {
                    item.dayID = c.getInt(c.getColumnIndex("day"));
                    item.day = Tools.dateAfterDaysAdd("1970/1/1", item.dayID);
                    item.dateLongFormat = Tools.dateAfterDaysLong("1970/1/1", item.dayID);
                    item.mobileUsage = c.getLong(c.getColumnIndex("mobile_up")) +
                            c.getLong(c.getColumnIndex("mobile_down"));
                    item.wifiUsage = c.getLong(c.getColumnIndex("wifi_up")) +
                            c.getLong(c.getColumnIndex("wifi_down"));
                    item.totalUsage = item.wifiUsage + item.mobileUsage;
                    allMonthInfo.mobileUsage += item.mobileUsage;
                    allMonthInfo.wifiUsage += item.wifiUsage;
                    allMonthInfo.totalUsage += item.totalUsage;
                }
            } else {
                // A day with no row still gets an item with zero usage, so the list holds 31 day
                // entries.
                item.dayID = i;
                item.day = Tools.dateAfterDaysAdd("1970/1/1", item.dayID);
                item.dateLongFormat = Tools.dateAfterDaysLong("1970/1/1", item.dayID);
                item.mobileUsage = 0;
                item.wifiUsage = 0;
                item.totalUsage = 0;
            }
            usageItems.add(item);
            c.close();
        }
        // Inserted at index 0 after the loop, so the summary comes first and the list has 32
        // items.
        usageItems.add(0, allMonthInfo);
        // The database and its helper are opened on each call and closed before returning.
        base.close();
        dBaseHelper.close();
        return usageItems;
    }

}
