/*
 * Shows a usage warning built from Tools.getSmallStatistic over the default preferences. From
 * there the user can either dismiss it or open MainActivity.
 */
package com.ralderex.internet.speed.meter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralderex.internet.speed.meter.utils.Tools;

public class RecommendedUsageWarningDialogActivity extends Activity implements View.OnClickListener {

    TextView warningTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommended_usage_warning_layout);

        warningTextView = (TextView) findViewById(R.id.recommended_usage_warning_text_view);
        String warningTextPart1 = getResources().getString(R.string.recommended_usage_warning_text_part1);
        String warningTextPart2 = getResources().getString(R.string.recommended_usage_warning_text_part2);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        MainFragmentStatisticsPanelInfo info = Tools.getSmallStatistic(this, sp);
        // Tools formats the recommended daily bytes; the message reads recommended amount, first
        // text part, remaining this month, second text part, joined by spaces.
        String recommendedDailyUsage = Tools.getFormatedUsageForSmallStatistics(info.recommendedPerDayInBytes);

        warningTextView.setText(recommendedDailyUsage + " " + warningTextPart1 + " " + info.remainingThisMonth + " " + warningTextPart2);
        findViewById(R.id.recommended_usage_ignore_view).setOnClickListener(this);
        findViewById(R.id.recommended_usage_details_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.recommended_usage_ignore_view:
                // Ignoring only closes this screen.
                finish();
                break;
            case R.id.recommended_usage_details_view:
                // Opens MainActivity, then finishes, so going back does not return to this
                // warning.
                Intent intent = new Intent(RecommendedUsageWarningDialogActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }
}
