package com.wellaren.helper;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: a page view is written to
 * Android's log.
 */
public class Tracker {

    public void trackPage(String name) {
        Log.i("Tracker", "page view: " + name);
    }
}
