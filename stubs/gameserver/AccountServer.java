// Stand-in for the game's account server (the real one cannot be had here): a small in-memory HTTP
// server on 127.0.0.1 that answers the account and user endpoints the app calls, with the envelope
// it reads ({meta:{code,error_type}, data}), and serves files from a folder for resource downloads.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {

    /** One user: the main account, its sub accounts and the data the game stored. */
    private static class User {
        String mid = UUID.randomUUID().toString();
        String sessionId;
        long updateTime;
        List<JSONObject> subAccounts = new ArrayList<>();
        JSONObject data = new JSONObject();
        JSONObject accountInfo;
        JSONObject deviceInfo;
    }

    private final HttpServer server;
    private final File files;
    private final Map<String, User> users = new HashMap<>();           // mid -> user
    private final Map<String, User> sessions = new HashMap<>();        // sesn_id -> user
    private final Map<String, User> identities = new HashMap<>();      // acnt_typ:id -> user
    private final List<String[]> received = new ArrayList<>();         // {path, body}

    /**
     * @param port  the port on 127.0.0.1, or 0 for any free one
     * @param files folder whose files GET requests are served from, or null for none
     */
    public AccountServer(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for the config's libAccount/ServiceConfig/AccountUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the requests received on a path, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(path)) {
                try {
                    list.add(new JSONObject(request[1]));
                } catch (JSONException e) {
                    list.add(new JSONObject());
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = files == null ? null : new File(files, path);
                if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject answer;
            synchronized (this) {
                received.add(new String[]{path, body});
                answer = answer(path, new JSONObject(body));
            }
            if (answer == null) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 200, error(400, "ParameterError").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/account/v1/signup": {
                JSONObject tp = request.getJSONObject("tp_info");
                User user = identities.get(identity(tp));
                if (user == null) {
                    user = new User();
                    users.put(user.mid, user);
                    addSubAccount(user, tp);
                }
                user.accountInfo = request.optJSONObject("account_info");
                user.deviceInfo = request.optJSONObject("device_info");
                sessions.remove(user.sessionId);
                user.sessionId = UUID.randomUUID().toString();
                sessions.put(user.sessionId, user);
                user.updateTime = System.currentTimeMillis();
                return ok(session(user));
            }
            case "/account/v1/validate":
                return sessionUser(request) == null ? error(401, "SessionError") : ok(session(sessionUser(request)));
            case "/account/bind": {
                User user = sessionUser(request);
                if (user == null) {
                    return error(401, "SessionError");
                }
                JSONObject tp = request.getJSONObject("tp_info");
                User owner = identities.get(identity(tp));
                if (owner != null && owner != user) {
                    if (request.optInt("force_bind") != 1) {
                        return error(409, "UserAlreadyExist");
                    }
                    owner.subAccounts.remove(subAccountOf(owner, identity(tp)));
                }
                if (owner != user) {
                    addSubAccount(user, tp);
                    user.updateTime = System.currentTimeMillis();
                }
                return ok(session(user));
            }
            case "/account/update": {
                User user = sessionUser(request);
                if (user == null) {
                    return error(401, "SessionError");
                }
                if (request.has("account_info")) {
                    user.accountInfo = request.getJSONObject("account_info");
                }
                if (request.has("device_info")) {
                    user.deviceInfo = request.getJSONObject("device_info");
                }
                return ok(session(user));
            }
            case "/user/update": {
                User user = sessionUser(request);
                if (user == null) {
                    return error(401, "SessionError");
                }
                JSONObject data = request.getJSONObject("data");
                for (String key : keys(data)) {
                    user.data.put(key, data.get(key));
                }
                return ok(new JSONObject().put("server_time", System.currentTimeMillis()));
            }
            case "/user/query": {
                User user = sessionUser(request);
                if (user == null) {
                    return error(401, "SessionError");
                }
                JSONObject data = new JSONObject();
                JSONArray query = request.getJSONArray("query");
                for (int i = 0; i < query.length(); i++) {
                    data.put(query.getString(i), user.data.opt(query.getString(i)));
                }
                return ok(data.put("server_time", System.currentTimeMillis()));
            }
            case "/user_ranking/query": {
                if (sessionUser(request) == null) {
                    return error(401, "SessionError");
                }
                // For each queried key: every user that stored a number under it, highest first.
                JSONObject data = new JSONObject();
                JSONArray query = request.getJSONArray("query");
                for (int i = 0; i < query.length(); i++) {
                    final String key = query.getString(i);
                    List<User> ranked = new ArrayList<>();
                    for (User user : users.values()) {
                        if (user.data.opt(key) instanceof Number) {
                            ranked.add(user);
                        }
                    }
                    Collections.sort(ranked, (a, b) -> Double.compare(b.data.optDouble(key), a.data.optDouble(key)));
                    JSONArray ranking = new JSONArray();
                    for (User user : ranked) {
                        ranking.put(new JSONObject().put("mid", user.mid).put("value", user.data.get(key)));
                    }
                    data.put(key, ranking);
                }
                return ok(data.put("server_time", System.currentTimeMillis()));
            }
            default:
                return null;
        }
    }

    private User sessionUser(JSONObject request) {
        User user = sessions.get(request.optString("sesn_id"));
        return user != null && user.mid.equals(request.optString("mid")) ? user : null;
    }

    /** The identity a third-party account is known by: its kind and its id there. */
    private static String identity(JSONObject tp) throws JSONException {
        String kind = tp.getString("acnt_typ").toLowerCase();
        JSONObject token = tp.optJSONObject("token_info");
        return kind + ":" + (token != null ? token.getString("user_id") : tp.getString("sid"));
    }

    private void addSubAccount(User user, JSONObject tp) throws JSONException {
        String identity = identity(tp);
        user.subAccounts.add(new JSONObject().put("sid", identity.substring(identity.indexOf(':') + 1))
                .put("acnt_typ", tp.getString("acnt_typ").toLowerCase()));
        identities.put(identity, user);
    }

    private static JSONObject subAccountOf(User user, String identity) throws JSONException {
        for (JSONObject sub : user.subAccounts) {
            if (identity.equals(sub.getString("acnt_typ") + ":" + sub.getString("sid"))) {
                return sub;
            }
        }
        return null;
    }

    private static JSONObject session(User user) throws JSONException {
        return new JSONObject()
                .put("main_account", new JSONObject().put("mid", user.mid).put("sesn_id", user.sessionId)
                        .put("updt_tm", user.updateTime))
                .put("sub_accounts", new JSONArray(user.subAccounts))
                .put("server_time", System.currentTimeMillis());
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data);
    }

    private static JSONObject error(int code, String type) {
        try {
            return new JSONObject().put("meta", new JSONObject().put("code", code).put("error_type", type));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
