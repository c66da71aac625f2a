/*
 * Parses the config's Modules array once. It keeps the modules in file order, which the drawer
 * relies on for positions, and each module's optional Web source keyed by module id.
 */
package com.wellaren.manager;

import com.wellaren.data.Module;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The modules of the config file, in its order, and each web module's source.
 */
public class DataManager {

    private final List<Module> modules = new ArrayList<Module>();
    private final Map<Long, Web> webs = new HashMap<Long, Web>();

    public DataManager(JSONArray config) {
        for (int i = 0; i < config.length(); i++) {
            JSONObject item = config.optJSONObject(i);
            Module module = new Module();
            // A missing Id becomes 0 and a missing Url becomes null; the other strings become
            // empty.
            module.id = item.optLong("Id");
            module.guid = item.optString("Guid");
            module.title = item.optString("Title");
            module.type = item.optString("Type");
            module.url = item.optString("Url", null);
            modules.add(module);
            JSONObject web = item.optJSONObject("Web");
            // Modules without a Web object get no entry, so getWeb returns null for them.
            if (web != null) {
                webs.put(module.id, new Web(web.optString("Type"), web.optString("Data")));
            }
        }
    }

    public List<Module> getModules() {
        return modules;
    }

    public Module getModule(long moduleId) {
        // Linear scan: with duplicate ids the first match wins; an unknown id gives null.
        for (Module module : modules) {
            if (module.id == moduleId) {
                return module;
            }
        }
        return null;
    }

    public Web getWeb(long moduleId) {
        return webs.get(moduleId);
    }
}
