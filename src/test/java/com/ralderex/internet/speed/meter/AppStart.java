/*
 * Runs the app's launch under Robolectric: it builds and resumes MainActivity, starts the service
 * from the intent the activity asked for, and lets both work for a moment. It then prints what the
 * main screen shows and saves a picture of it. Native graphics mode makes the view tree render
 * real pixels into the bitmap.
 */
package com.ralderex.internet.speed.meter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android does: the launcher's MainActivity, then the service it asks for.
 * Not part of the test run; start it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // This is the intent MainActivity passed to startService; Robolectric records it instead
        // of starting anything.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        SpeedometerService service = Robolectric.buildService(SpeedometerService.class, serviceIntent).create().get();
        // Real time passes for the service's background work, and then idling the main looper runs
        // the UI updates that work posted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Remaining this month: " + ((TextView) activity.findViewById(R.id.remaining_text_view)).getText());
        System.out.println("Days to reset: " + ((TextView) activity.findViewById(R.id.next_settlement_text_view)).getText());
        System.out.println("Usage list rows: " + ((ListView) activity.findViewById(R.id.usage_list_view)).getAdapter().getCount());
        System.out.println("Service started: " + (serviceIntent != null));

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/main-screen.png");
        // The service is destroyed first, then the activity is taken back through its lifecycle in
        // reverse.
        service.onDestroy();
        controller.pause().stop().destroy();
    }
}
