/*
 * Runs once at process start: parses config.json into the theme, the module list and the module
 * settings, then builds the remaining shared helpers. The screens reach all of them through the
 * public fields after casting getApplicationContext().
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.wellaren.core.Preferences;
import com.wellaren.core.ThemeManager;
import com.wellaren.data.ModuleSettings;
import com.wellaren.helper.DownloadHelper;
import com.wellaren.helper.Tracker;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.ForumRepository;
import com.wellaren.manager.MediaPlayerManager;
import com.wellaren.manager.SessionManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's Application: reads the config file from the assets and creates every shared member
 * the screens read.
 */
public class ApplicationContext extends Application {

    public ThemeManager themeManager;
    public ForumRepository forumRepository;
    public SessionManager sessionManager;
    public DataManager dataManager;
    public ModuleSettings moduleSettings;
    public Tracker tracker;
    public DownloadHelper downloadHelper;
    public Preferences preferences;
    public MediaPlayerManager mediaPlayerManager;
    public String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getAssets().open("config.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \\A delimiter makes next() return the whole file as one token; an empty file
            // makes next() throw, which the catch below wraps.
            JSONObject config = new JSONObject(scanner.useDelimiter("\\A").next());
            themeManager = new ThemeManager(config.getJSONObject("Theme"));
            dataManager = new DataManager(config.getJSONArray("Modules"));
            // The Modules array feeds two readers: DataManager keeps modules and web sources by
            // id, ModuleSettings keeps settings by guid.
            moduleSettings = new ModuleSettings(config.getJSONArray("Modules"));
        } catch (Exception ex) {
            // A missing key or bad JSON stops the app from starting rather than leaving fields
            // null.
            throw new IllegalStateException("config.json can't be read", ex);
        }
        // Created after the try because it needs dataManager.
        forumRepository = new ForumRepository(dataManager);
        sessionManager = new SessionManager(this);
        tracker = new Tracker();
        downloadHelper = new DownloadHelper(this);
        preferences = new Preferences(this);
        mediaPlayerManager = new MediaPlayerManager();
        userAgent = WebSettings.getDefaultUserAgent(this);
    }
}
