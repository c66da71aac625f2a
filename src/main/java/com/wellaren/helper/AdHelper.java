/*
 * Fills a given container with a new banner view and makes the container visible.
 */
package com.wellaren.helper;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

/**
 * Puts the ad banner in a module's ad container.
 */
public class AdHelper {

    private final Activity activity;

    public AdHelper(Activity activity) {
        this.activity = activity;
    }

    public void loadAd(ViewGroup container) {
        // Clearing first keeps a single banner when loadAd is called again on the same container.
        container.removeAllViews();
        container.addView(new AdView(activity));
        container.setVisibility(ViewGroup.VISIBLE);
    }
}
