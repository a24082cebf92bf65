/*
 * Renders the widget's usage ring as a 256x256 bitmap: a grey full circle with a green arc over
 * it. The View is constructed only to reach display metrics for the bitmap.
 */
package com.ralderex.internet.speed.meter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public class WidgetUsageCircleNew extends View {

    Context context;

    public WidgetUsageCircleNew(Context context) {
        super(context);

        this.context = context;
    }

    public Bitmap getCircleBitmap(float ratioRemaining) {
        Bitmap bitmap = Bitmap.createBitmap(getResources().getDisplayMetrics(), 256, 256, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffcad2c7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(40);

        RectF rect = new RectF();
        // The 20px inset equals half the 40px stroke, so the ring's outer edge meets the bitmap
        // border: 20−20=0 and 236+20=256.
        rect.set(20, 20, 236, 236);
        // full background ring
        canvas.drawArc(rect, 0, 360, false, paint);

        // Sweep is 360×ratio from −90° (top), clockwise; a ratio of 0.25 covers 90°, from top to
        // the right side.
        paint.setColor(0xff20953f);

        // remaining part, starting from the top
        canvas.drawArc(rect, -90, 360f * ratioRemaining, false, paint);

        Log.i("tags", ratioRemaining + "   val");

        return bitmap;
    }
}
