/*
 * Draws a line chart of daily mobile usage from a list of UsageItem points. setData stores the
 * list and the daily recommended amount, finds the maxima and invalidates the view. onDraw scales
 * every point against the mobile maximum, which is raised to at least the recommended amount so
 * the dashed recommendation line stays inside the plot. Points at or above the recommendation are
 * red and the rest white.
 */
package com.ralderex.internet.speed.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

public class UsageGraphView extends View{

    public static int MODE_MOBILE = 1;
    public static int MODE_WIFI = 2;
    public static int MODE_TOTAL = 3;

    /**
     * Vertical margins in dp, converted to pixels in onDraw; the plot uses the view height minus
     * both.
     */
    private static int PADDING_TOP = 20;
    private static int PADDING_BOTTOM = 10;

    private List<UsageItem> usageItemList;

    private long mobileMaxUsageBytes = 0;
    private long wifiMaxUsageBytes = 0;
    private long totalMaxUsageBytes = 0;
    private long dailyRecommendedUsage = 0;

    public UsageGraphView(Context context) {
        super(context);
    }

    public UsageGraphView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * usageItems must be non-null, since its size is read at once; the list is kept by reference.
     */
    public void setData(List<UsageItem> usageItems, long dailyRecomendedUsage){
        usageItemList = usageItems;
        dailyRecommendedUsage = dailyRecomendedUsage;
        // The maxima are found anew for each data set.
        mobileMaxUsageBytes = wifiMaxUsageBytes = totalMaxUsageBytes = 0;
        for (int i = 0 ; i < usageItems.size() ; i++){
            UsageItem usageItem = usageItems.get(i);
            if (mobileMaxUsageBytes < usageItem.mobileUsage)
                mobileMaxUsageBytes = usageItem.mobileUsage;
            if (wifiMaxUsageBytes<usageItem.wifiUsage)
                wifiMaxUsageBytes = usageItem.wifiUsage;
            if (totalMaxUsageBytes<usageItem.totalUsage)
                totalMaxUsageBytes = usageItem.totalUsage;
        }

        Log.i("tags" , mobileMaxUsageBytes+" max Mobile");
        // Raising the mobile maximum to the recommendation keeps the dashed line at or below the
        // top of the plot.
        if (mobileMaxUsageBytes < dailyRecomendedUsage)
            mobileMaxUsageBytes = dailyRecomendedUsage;

        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Clamped to 1 so the divisions below cannot divide by zero when every mobile value is 0.
        long maxUsage = Math.max(mobileMaxUsageBytes, 1);
        float paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_TOP, getResources().getDisplayMetrics());
        float paddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_BOTTOM, getResources().getDisplayMetrics());
        int graphDisplayHeight = (int)(getHeight() - paddingBottom - paddingTop);
        if (usageItemList == null || usageItemList.size() == 0)
            return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getResources().getDisplayMetrics());
        float dashWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5, getResources().getDisplayMetrics());
        // A 10 dp line centred on y=0 leaves a 5 dp white band along the top edge, because half of
        // it falls outside the view.
        p.setStrokeWidth(strokeWidth*10);
        canvas.drawLine(0,0,getWidth(),0,p);
        p.setStrokeWidth(strokeWidth);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setPathEffect(new DashPathEffect(new float[]{dashWidth,dashWidth},0));
        // Example: plot height 200 px, recommendation 50 and maximum 100 give 200 - 100 = 100 px
        // below the plot top; the long division truncates.
        float dailyRecommendUsageY = (graphDisplayHeight - graphDisplayHeight*dailyRecommendedUsage/maxUsage);
        Path dashPath = new Path();
        dashPath.moveTo(0,dailyRecommendUsageY+paddingTop);
        // The control point equals the start point, so the curve is a straight horizontal line.
        dashPath.quadTo(0,dailyRecommendUsageY+paddingTop,getWidth(),dailyRecommendUsageY+paddingTop);
        canvas.drawPath(dashPath,p);

        p.setPathEffect(null);

        float oldX = 0 , oldY = 0;
        for (int i = 0 ; i < usageItemList.size() ; i++){
            p.setColor(Color.WHITE);
            // Integer division gives each point a width/size step; with width 700 and 7 items x is
            // 0, 100 ... 600, so the last point stops one step short of the right edge.
            float x = (getWidth()*i/usageItemList.size());
            float y = graphDisplayHeight - graphDisplayHeight*usageItemList.get(i).mobileUsage/maxUsage + paddingTop;
            // Each segment joins the previous point to this one, so the first point gets only its
            // circle.
            if (i!=0)
                canvas.drawLine(oldX , oldY, x , y , p);
            oldX = x;
            oldY = y;
            float circleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,3,getResources().getDisplayMetrics());
            p.setStyle(Paint.Style.FILL);
            if (usageItemList.get(i).mobileUsage<dailyRecommendedUsage)
                p.setColor(Color.WHITE);
            else
                p.setColor(Color.RED);
            canvas.drawCircle(x,y,circleRadius,p);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        invalidate();
    }
}
