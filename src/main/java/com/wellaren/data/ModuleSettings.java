/*
 * Builds a map from each module's Guid to its settings object, reading the same Modules array that
 * DataManager reads.
 */
package com.wellaren.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Each module's settings from the config file, by the module's guid.
 */
public class ModuleSettings {

    public static class Settings {
        public boolean IsShowAd;
    }

    private final Map<String, Settings> settings = new HashMap<String, Settings>();

    public ModuleSettings(JSONArray modules) {
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.optJSONObject(i);
            Settings item = new Settings();
            JSONObject moduleSettings = module.optJSONObject("Settings");
            // A module without a Settings object, or without IsShowAd, shows no ad.
            item.IsShowAd = moduleSettings != null && moduleSettings.optBoolean("IsShowAd");
            // A later module with the same Guid replaces an earlier one's settings.
            settings.put(module.optString("Guid"), item);
        }
    }

    public Settings getByGuid(String guid) {
        // Null for a guid not in the config.
        return settings.get(guid);
    }
}
