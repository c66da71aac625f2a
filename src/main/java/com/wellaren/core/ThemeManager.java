/*
 * Copies the Theme object's two colour strings into one Theme instance, which screens use for
 * colours and for the dark-or-light choice.
 */
package com.wellaren.core;

import org.json.JSONObject;

/**
 * Holds the app's one theme, read from the config file.
 */
public class ThemeManager {

    public enum ThemeType { DARK, LIGHT }

    public static class Theme {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }

    public Theme theme = new Theme();

    public ThemeManager(JSONObject config) {
        theme.PrimaryBgColor = config.optString("PrimaryBgColor");
        theme.ActionBarBgColor = config.optString("ActionBarBgColor");
    }

    public ThemeType getThemeType() {
        // DARK only when PrimaryBgColor is exactly DARK; any colour value or a missing key gives
        // LIGHT.
        return "DARK".equals(theme.PrimaryBgColor) ? ThemeType.DARK : ThemeType.LIGHT;
    }
}
