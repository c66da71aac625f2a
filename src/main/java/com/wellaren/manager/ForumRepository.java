/*
 * Sends each forum request through call, which builds the URL from the module's base URL, attaches
 * the stored cookie and token, posts an optional form body and parses the JSON reply. Accounts are
 * created on demand and filled in place by loadForumInfo and loadUser. One credential pair, cookie
 * and token are shared by all modules. saveCredentials must run before loadUser, whose sign-in
 * sets what later calls send.
 */
package com.wellaren.manager;

import android.text.TextUtils;

import com.wellaren.data.forum.ForumAccountData;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumStatistics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The forum client: talks HTTP to the forum module's base URL and keeps one account per module,
 * the held credentials and the session the server gave at sign-in.
 */
public class ForumRepository {

    /**
     * Carries the reply's success and message fields; data stays null when the reply has no data
     * object.
     */
    public static class ServiceResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * Only the name=value part of the most recent Set-Cookie, sent as the Cookie header on each
     * later call.
     */
    public volatile String sessionCookies;
    public volatile String sessionToken;
    private volatile String username;
    private volatile String password;
    private final DataManager dataManager;
    private final Map<Long, ForumAccountData> accounts = new HashMap<Long, ForumAccountData>();

    public ForumRepository(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Returns the same instance for an id each time, so the loads' writes are seen by every
     * holder.
     */
    public synchronized ForumAccountData getAccount(long moduleId) {
        ForumAccountData account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccountData(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean hasCredentials() {
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    public void saveCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void loadForumInfo(long moduleId) throws IOException, JSONException {
        // getJSONObject throws when the reply has no data object, leaving the account's info as it
        // was.
        JSONObject info = call(moduleId, "GET", "/api/forum", null).getJSONObject("data");
        ForumAccountData.ForumInfo forumInfo = new ForumAccountData.ForumInfo();
        // A missing flag stays null, which the account's checks read as no.
        forumInfo.signUpFlag = info.optString("signUpFlag", null);
        forumInfo.peopleFlag = info.optString("peopleFlag", null);
        forumInfo.searchFlag = info.optString("searchFlag", null);
        forumInfo.messageFlag = info.optString("messageFlag", null);
        forumInfo.conversationFlag = info.optString("conversationFlag", null);
        forumInfo.availableFlag = info.optString("availableFlag", null);
        // The finished object is published in one volatile write, so readers see either the old
        // info or the complete new info.
        getAccount(moduleId).forumInfo = forumInfo;
    }

    /**
     * Signs in with the held credentials and fills the account's user; with none, or refused,
     * the user stays as it was.
     */
    public void loadUser(long moduleId) throws IOException, JSONException {
        if (!hasCredentials()) {
            return;
        }
        // Both values are form-encoded, e.g. a b&c becomes a+b%26c.
        JSONObject signIn = call(moduleId, "POST", "/api/signin",
                "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        if (!signIn.optBoolean("success")) {
            return;
        }
        // Stored before the user request so that request carries it; with no token in the reply,
        // no header is sent.
        sessionToken = signIn.optString("token", null);
        JSONObject data = call(moduleId, "GET", "/api/user", null).optJSONObject("data");
        if (data != null) {
            ForumAccountData.User user = new ForumAccountData.User();
            user.id = data.optString("id", null);
            user.name = data.optString("name", null);
            user.avatarUrl = data.optString("avatarUrl", null);
            getAccount(moduleId).user = user;
        }
    }

    /**
     * Ends the session on the server and forgets the held credentials; true when the server
     * agreed.
     */
    public boolean signOut(long moduleId) {
        try {
            // An empty form still makes call write a request body; the finally clears the held
            // pair whether the server agreed, refused or the call threw.
            return call(moduleId, "POST", "/api/signout", "").optBoolean("success");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        } finally {
            saveCredentials(null, null);
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject response = call(moduleId, "GET", "/api/statistics", null);
        ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
        result.success = response.optBoolean("success");
        result.message = response.optString("message", null);
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            result.data = new ForumStatistics();
            result.data.totalThreads = count(data, "totalThreads");
            result.data.totalPosts = count(data, "totalPosts");
            result.data.totalMembers = count(data, "totalMembers");
            result.data.activeMembers = count(data, "activeMembers");
            result.data.totalOnline = count(data, "totalOnline");
            result.data.guestOnline = count(data, "guestOnline");
        }
        return result;
    }

    private static Long count(JSONObject data, String name) {
        // has() tells a missing count from zero: totalPosts 0 gives 0, no totalPosts gives null.
        return data.has(name) ? data.optLong(name) : null;
    }

    private JSONObject call(long moduleId, String method, String path, String form) throws IOException, JSONException {
        // moduleId must name a configured module; its url is joined to the path as is, so a base
        // ending in a slash yields a double slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(dataManager.getModule(moduleId).url + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            // Connecting or reading for longer than 10 seconds fails the call with an IOException.
            connection.setReadTimeout(10000);
            if (sessionCookies != null) {
                connection.setRequestProperty("Cookie", sessionCookies);
            }
            if (sessionToken != null) {
                connection.setRequestProperty("X-Forum-Token", sessionToken);
            }
            // Null means no body; any other value, even an empty one, is sent as a form body.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            // Statuses of 400 and up are read from the error stream, so a server's JSON error body
            // is parsed instead of getInputStream throwing.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps the part before the first semicolon, e.g. sid=x; Path=/ becomes sid=x.
                sessionCookies = cookie.split(";")[0];
            }
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                // The whole body must be one JSON object; an empty body makes next() throw.
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        } finally {
            connection.disconnect();
        }
    }
}
