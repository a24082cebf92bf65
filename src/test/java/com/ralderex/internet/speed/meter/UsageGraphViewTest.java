/*
 * Renders usage graphs offscreen into bitmaps at xxhdpi density and samples single pixels to check
 * where day points land and what colour each gets from comparing its mobile usage with the
 * recommended amount. Each view is laid out before drawing, since a view that has not been laid
 * out has no size to draw into.
 */
package com.ralderex.internet.speed.meter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class UsageGraphViewTest {

    @Test
    public void dayAtOrOverTheRecommendedAmountIsRedAndOneUnderItWhite() {
        UsageItem heavy = new UsageItem(), light = new UsageItem();
        heavy.mobileUsage = 300;
        light.mobileUsage = 100;
        UsageGraphView graph = new UsageGraphView(RuntimeEnvironment.getApplication());
        graph.setData(Arrays.asList(heavy, light), 200);
        // xxhdpi maps one dp to three pixels, so every coordinate here is scaled by this factor.
        int dp = 3;
        graph.layout(0, 0, 200 * dp, 230 * dp);
        Bitmap bitmap = Bitmap.createBitmap(200 * dp, 230 * dp, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));

        // heavy sits at (0, 20 dp), the top of the graph; light at (100 dp, 154 dp). Each point's
        // circle has a 3 dp radius; the pixels sampled lie off the line joining them.
        assertEquals(Color.RED, bitmap.getPixel(dp, 19 * dp));
        // 100 is below the 200 recommendation, so this point is white, while the 300 day is red.
        assertEquals(Color.WHITE, bitmap.getPixel(100 * dp + dp, 154 * dp + dp));
    }

    @Test
    public void graphsDrawBeforeTheirDataAndDaysOfNoUsageWithNoRecommendation() {
        int dp = 3;
        Bitmap bitmap = Bitmap.createBitmap(200 * dp, 230 * dp, Bitmap.Config.ARGB_8888);
        List<UsageItem> idleDays = Arrays.asList(new UsageItem(), new UsageItem(), new UsageItem());
        UsageGraphView line = new UsageGraphView(RuntimeEnvironment.getApplication());
        line.layout(0, 0, 200 * dp, 230 * dp);
        line.draw(new Canvas(bitmap));
        // A new ARGB_8888 bitmap starts fully transparent, so 0 here means the view painted
        // nothing while it had no data.
        assertEquals("nothing is drawn before setData", 0, bitmap.getPixel(dp, 219 * dp));

        line.setData(idleDays, 0);
        line.draw(new Canvas(bitmap));
        // Zero usage against a zero recommendation counts as at or over it, hence red.
        assertEquals("idle days lie on the bottom edge", Color.RED, bitmap.getPixel(dp, 219 * dp));

        GalaxyUsageGraphView bars = new GalaxyUsageGraphView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        bars.setData(idleDays, 0);
        bars.layout(0, 0, 200 * dp, 230 * dp);
        // No assertion follows: the bar graph passes as long as drawing idle days with a zero
        // recommendation throws nothing.
        bars.draw(new Canvas(bitmap));
    }
}
