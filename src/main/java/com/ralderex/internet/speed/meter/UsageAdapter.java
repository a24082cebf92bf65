/*
 * Binds a list of daily usage items to rows of the usage_item layout, showing the day and the
 * Wi-Fi, mobile and combined byte counts as readable MB or GB text. Row views are recycled through
 * a ViewHolder kept in each view's tag, so the child views are looked up only when a row is first
 * inflated.
 */
package com.ralderex.internet.speed.meter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class UsageAdapter extends BaseAdapter{
    Context context;
    LayoutInflater inflater;
    List<UsageItem> usageItems;
    UsageAdapter(Context cntx, List<UsageItem> items){
        context = cntx;
        usageItems = items;
        inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return usageItems.size();
    }

    @Override
    public Object getItem(int position) {
        return usageItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    /**
     * Caches a row's four text views in the view's tag, so recycled rows skip the findViewById
     * calls.
     */
    static class ViewHolder{
        TextView dayTextView;
        TextView wifiTextView;
        TextView mobileTextView;
        TextView totalTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.usage_item, null);
            viewHolder = new ViewHolder();
            viewHolder.dayTextView = (TextView) convertView.findViewById(R.id.usage_item_day_text_view);
            viewHolder.mobileTextView = (TextView) convertView.findViewById(R.id.usage_item_mobile_usage_text_view);
            viewHolder.wifiTextView = (TextView) convertView.findViewById(R.id.usage_item_wifi_usage_text_view);
            viewHolder.totalTextView = (TextView) convertView.findViewById(R.id.usage_item_total_usage_text_view);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        UsageItem usageItem = usageItems.get(position);

        viewHolder.dayTextView.setText("" + usageItem.day + " ");

        viewHolder.wifiTextView.setText(getUsageText(usageItem.wifiUsage));

        viewHolder.mobileTextView.setText(getUsageText(usageItem.mobileUsage));

        viewHolder.totalTextView.setText(getUsageText(usageItem.wifiUsage + usageItem.mobileUsage));

        return convertView;
    }

    /**
     * Converts bytes to MB by dividing by 1024 twice and picks precision by size: 5 MB gives "5.00
     * MB", 50 MB "50.0 MB", 500 MB "500 MB".
     */
    public String getUsageText (long bytes) {
        float mbRes = bytes / 1024f / 1024f;
        String res = "";
        if (mbRes < 10) {
            res = String.format("%.2f MB", mbRes);
        } else if (mbRes < 100) {
            res = String.format("%.1f MB", mbRes);
        } else if (mbRes < 1000) {
            res = (int) mbRes + " MB";
        } else {
            // The switch to GB happens at 1000 MB but divides by 1024, so 1000 MB shows as "0.98
            // GB" and 1536 MB as "1.50 GB".
            mbRes /= 1024f;
            if (mbRes < 10) {
                res = String.format("%.2f GB", mbRes);
            } else if (mbRes < 100) {
                res = String.format("%.1f GB", mbRes);
            } else {
                res = (int) mbRes + " GB";
            }
        }
        return res;
    }
}
