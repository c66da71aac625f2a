package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the forum's server, which can't be had here: a small HTTP server on this machine
 * holding the users, flags, threads and posts of its data file. It answers forum info, sign in
 * (a session with a cookie and a token), the signed-in user, sign out and statistics computed
 * from its data and its open sessions, and serves the avatar images beside the data file.
 * Start: ForumServer PORT DATA_FILE.
 */
public final class ForumServer {

    private static final long GUEST_WINDOW_MS = 15 * 60 * 1000;

    /** The data file's content; a test may change the forum's flags in place. */
    public final JSONObject data;
    private final File dataDir;
    private final HttpServer server;
    private final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
    private final Map<String, Long> guests = new ConcurrentHashMap<String, Long>();

    public ForumServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        ForumServer server = new ForumServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Forum server on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String sessionId = sessionId(exchange);
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (sessionId == null) {
                guests.put(address, System.currentTimeMillis());
            }
            if (path.startsWith("/avatars/")) {
                File image = new File(dataDir, path.substring("/avatars/".length()).replace("/", ""));
                send(exchange, image.isFile() ? 200 : 404, "image/png", image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
                return;
            }
            JSONObject reply;
            if (path.equals("/api/forum")) {
                reply = reply(true, null, data.getJSONObject("forum"));
            } else if (path.equals("/api/signin")) {
                reply = signIn(exchange, address);
            } else if (path.equals("/api/user")) {
                reply = sessionId == null ? reply(false, "Not signed in", null) : reply(true, null, user(sessions.get(sessionId)[1], exchange));
            } else if (path.equals("/api/signout")) {
                reply = sessionId != null && sessions.remove(sessionId) != null ? reply(true, null, null) : reply(false, "Not signed in", null);
            } else if (path.equals("/api/statistics")) {
                reply = statistics();
            } else {
                reply = reply(false, "Not found", null);
            }
            send(exchange, reply.getBoolean("success") ? 200 : 403, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            send(exchange, 500, "text/plain", String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The id of the session that the request's cookie and token name, or null. */
    private String sessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        String token = exchange.getRequestHeaders().getFirst("X-Forum-Token");
        if (cookies == null || token == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            String[] session = pair.length == 2 && pair[0].equals("forum_session") ? sessions.get(pair[1]) : null;
            if (session != null && session[0].equals(token)) {
                return pair[1];
            }
        }
        return null;
    }

    private JSONObject signIn(HttpExchange exchange, String address) throws IOException, JSONException {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("name").equals(form.get("username"))) {
                if (!user.getString("password").equals(form.get("password"))) {
                    break;
                }
                String sessionId = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                sessions.put(sessionId, new String[]{token, user.getString("id")});
                guests.remove(address);
                exchange.getResponseHeaders().add("Set-Cookie", "forum_session=" + sessionId + "; Path=/; HttpOnly");
                return reply(true, null, null).put("token", token);
            }
        }
        return reply(false, "Wrong username or password", null);
    }

    private JSONObject user(String userId, HttpExchange exchange) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("id").equals(userId)) {
                return new JSONObject().put("id", userId).put("name", user.getString("name"))
                        .put("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + user.getString("avatar"));
            }
        }
        return null;
    }

    private JSONObject statistics() throws JSONException {
        if (!"1".equals(data.getJSONObject("forum").optString("statisticsFlag"))) {
            return reply(false, "Statistics are not public on this forum", null);
        }
        JSONArray threads = data.getJSONArray("threads");
        long posts = 0;
        Set<String> posters = new HashSet<String>();
        for (int i = 0; i < threads.length(); i++) {
            JSONArray threadPosts = threads.getJSONObject(i).getJSONArray("posts");
            posts += threadPosts.length();
            for (int j = 0; j < threadPosts.length(); j++) {
                posters.add(threadPosts.getJSONObject(j).getString("userId"));
            }
        }
        Set<String> online = new HashSet<String>();
        for (String[] session : sessions.values()) {
            online.add(session[1]);
        }
        long guestCount = 0;
        for (long seen : guests.values()) {
            guestCount += System.currentTimeMillis() - seen < GUEST_WINDOW_MS ? 1 : 0;
        }
        JSONObject all = new JSONObject().put("totalThreads", threads.length()).put("totalPosts", posts)
                .put("totalMembers", data.getJSONArray("users").length()).put("activeMembers", posters.size())
                .put("totalOnline", online.size() + guestCount).put("guestOnline", guestCount);
        // Only the counts that the data file publishes are given.
        JSONObject counts = new JSONObject();
        JSONArray published = data.getJSONArray("statistics");
        for (int i = 0; i < published.length(); i++) {
            counts.put(published.getString(i), all.get(published.getString(i)));
        }
        return reply(true, null, counts);
    }

    private static JSONObject reply(boolean success, String message, JSONObject body) throws JSONException {
        JSONObject reply = new JSONObject().put("success", success);
        if (message != null) {
            reply.put("message", message);
        }
        return body == null ? reply : reply.put("data", body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
