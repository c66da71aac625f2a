/*
 * Shared Robolectric setup for the app tests. Before each test it starts a forum server on a free
 * port and points module 3's URL at it; after each test it stops that server. Subclasses launch
 * MainActivity through the launcher intent, choose drawer rows, read and click card rows, reach
 * AsyncLoadTask fields by reflection, and pump the main looper. The helpers that click or choose
 * idle the main looper afterwards, so posted work has run before the caller asserts.
 */
package com.wellaren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ladybug.News.Sky.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.AsyncLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import forumserver.ForumServer;

/** Starts the forum server stand-in on a free port, points the forum module at it, and starts the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The running application cast to the app's own context class, which gives tests its data
     * manager, repositories, session and theme managers.
     */
    protected ApplicationContext app;
    protected ForumServer server;

    @Before
    public void startForum() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, which getPort then reports, so no test
        // depends on a fixed port.
        server = new ForumServer(0, new File("stubs/forumserver/forum.json"));
        server.start();
        // The module URL is rewritten after the application exists but before any activity is
        // launched, so every forum load in the test reaches this server.
        app.dataManager.getModule(3).url = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopForum() {
        server.stop();
    }

    protected ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible before it is returned.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    protected MainActivity startApp() {
        return launch().get();
    }

    /** Starts from the application context without a new task then throw, as on Android before 7.0. */
    protected void strictStarts() {
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
    }

    /** Chooses the drawer's row at position and gives the fragment it shows. */
    protected Fragment choose(MainActivity activity, int position) {
        // The item click goes through the ListView's listener as a user tap would; the idle lets
        // the fragment transaction it posts run before the content frame is read.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The card's header title, then each row's label. */
    protected static List<String> rows(View card) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            View child = ((ViewGroup) card).getChildAt(i);
            // A header child is read through card_header_title and any other child through
            // row_label, so a child with neither makes the call throw.
            TextView text = child.findViewById(R.id.card_header_title);
            texts.add(String.valueOf((text != null ? text : (TextView) child.findViewById(R.id.row_label)).getText()));
        }
        return texts;
    }

    protected static void clickRow(View card, String label) {
        ((ViewGroup) card).getChildAt(rows(card).indexOf(label)).performClick();
        idle();
    }

    /** The AsyncLoadTask held in owner's field. */
    protected static AsyncLoadTask task(Object owner, String field) throws Exception {
        // getDeclaredField searches only the owner's own class and not its superclasses, so the
        // field must be declared there.
        Field task = owner.getClass().getDeclaredField(field);
        task.setAccessible(true);
        return (AsyncLoadTask) task.get(owner);
    }

    protected static boolean finished(Object owner, String field) throws Exception {
        return task(owner, field).status == AsyncLoadTask.TaskStatus.FINISHED;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from the first call. Each pass idles the main looper before
        // testing the condition, so results posted from background threads are delivered first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Short sleeps give background threads real time to progress between passes.
            Thread.sleep(10);
        }
    }
}
