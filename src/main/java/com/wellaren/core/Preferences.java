/*
 * Reads the user's settings from the app's default SharedPreferences.
 */
package com.wellaren.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's stored settings.
 */
public class Preferences {

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isWifiOnlyDownload() {
        // False until the user turns the setting on.
        return preferences.getBoolean("wifi_only_download", false);
    }
}
