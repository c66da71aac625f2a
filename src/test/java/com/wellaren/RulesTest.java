/*
 * Checks two app-wide rules without any screen: ColorUtils picks white or black as the contrast
 * colour for a background, and AsyncLoadTask runs its hooks in a fixed order across threads.
 */
package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.Looper;

import com.wellaren.helper.ColorUtils;
import com.wellaren.util.AsyncLoadTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RulesTest extends AppTestBase {

    @Test
    public void contrastGivesWhiteOnDarkColoursAndBlackOnLightOnes() {
        // -1 is the int value of opaque white, Color.WHITE.
        assertEquals(-1, ColorUtils.getContrastColor(Color.parseColor("#1565C0")));
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.parseColor("#FFEB3B")));
    }

    @Test
    public void asyncLoadTaskRunsItsStepsInOrderThenReadsFinished() throws Exception {
        List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        AsyncLoadTask task = new AsyncLoadTask() {
            private String thread() {
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "background";
            }

            @Override
            protected void onStart() {
                steps.add("start " + thread());
            }

            @Override
            protected Object loadInBackground() {
                steps.add("load " + thread());
                return "result";
            }

            @Override
            protected void onLoaded(Object result) {
                steps.add("loaded " + result + " " + thread());
            }

            @Override
            protected void onFinish() {
                steps.add("finish " + thread() + " " + status);
            }
        };
        task.execute();
        // Right after execute returns, the status already reads RUNNING, before the background
        // step has been allowed to finish.
        assertEquals(AsyncLoadTask.TaskStatus.RUNNING, task.status);
        waitFor(() -> task.status == AsyncLoadTask.TaskStatus.FINISHED);
        // onStart, onLoaded and onFinish run on the main thread and loadInBackground on another
        // thread; status still reads RUNNING inside onFinish, so it turns FINISHED only after that
        // hook.
        assertEquals(asList("start main", "load background", "loaded result main", "finish main RUNNING"), steps);
    }
}
