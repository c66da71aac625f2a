/*
 * Launches the app under Robolectric against a local forum server on the fixed port 8089. It opens
 * the drawer row picked by the module system property and dumps the result to standard output and
 * to a PNG. The server is started first and stopped in a finally block, so the port is released
 * even when launching or drawing throws. The main looper is pumped many times between the click
 * and the dump, so that queued work and background loads land before anything is printed.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ladybug.News.Sky.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import forumserver.ForumServer;

/**
 * The app's start under Robolectric, its host here (see the README): not a test, it asserts
 * nothing. Run with -Dtest=AppStart -Dmodule=N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ForumServer server = new ForumServer(8089, new File("stubs/forumserver/forum.json"));
        server.start();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            ListView drawer = activity.findViewById(R.id.drawer_list);
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                System.out.println("Drawer: " + drawer.getAdapter().getItem(i));
            }
            // Integer.getInteger reads the module system property; when it is absent or not a
            // number, it falls back to 0, the first drawer row.
            shadowOf(drawer).performItemClick(Integer.getInteger("module", 0));
            // About two seconds in total, in 20 ms steps: each idle runs what has been posted to
            // the main looper, and each sleep gives other threads real time to post more.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            printTexts(window);
            // The decor view's laid-out width and height set the bitmap size, so drawing into it
            // captures the whole window as shown.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk in child order that prints every shown TextView with non-empty text; group
     * views are descended into whether or not they are shown.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
