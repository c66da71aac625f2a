/*
 * A subclass supplies loadInBackground and may override the three hooks; execute marks the task
 * running, and the posted main-thread step marks it finished.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onStart on the calling thread, loadInBackground off the main thread, then onLoaded and
 * onFinish on the main thread; status reads FINISHED once all is done.
 */
public abstract class AsyncLoadTask {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Shared by every task; the cached pool starts threads as needed, so tasks run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public volatile TaskStatus status = TaskStatus.PENDING;

    protected void onStart() {
    }

    protected abstract Object loadInBackground();

    protected void onLoaded(Object result) {
    }

    protected void onFinish() {
    }

    public void execute() {
        status = TaskStatus.RUNNING;
        // Runs on the calling thread, so UI work here requires calling execute from the main
        // thread.
        onStart();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, nothing is posted: onLoaded and onFinish never run and status
                // stays RUNNING.
                final Object result = loadInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onLoaded(result);
                            onFinish();
                        } finally {
                            // Set even when onLoaded or onFinish throws; a throwing onLoaded skips
                            // onFinish.
                            status = TaskStatus.FINISHED;
                        }
                    }
                });
            }
        });
    }
}
