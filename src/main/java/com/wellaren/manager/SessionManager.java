/*
 * Stores each forum module's username and password in a private preferences file, keyed by the
 * account's module id.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumAccountData;

/**
 * Keeps each forum module's credentials in the app's SharedPreferences.
 */
public class SessionManager {

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences("forum_session", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumAccountData account) {
        // Keys carry the module id, e.g. module 7 uses username_7; the result is null when never
        // set.
        return preferences.getString("username_" + account.moduleId, null);
    }

    public String getPassword(ForumAccountData account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setUsername(ForumAccountData account, String username) {
        // apply writes to disk in the background; the new value is readable at once.
        preferences.edit().putString("username_" + account.moduleId, username).apply();
    }

    public void setPassword(ForumAccountData account, String password) {
        preferences.edit().putString("password_" + account.moduleId, password).apply();
    }
}
