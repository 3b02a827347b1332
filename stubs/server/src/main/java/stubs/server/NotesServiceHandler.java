/*
 * Serves the notes app's sign-in pages and API actions from in-memory state, and one synchronized
 * handle call touches the three maps at a time. A sign-in start stores a one-use random token for
 * its network, and the matching done URL takes it out with remove, so a reused token or one from
 * another network gets 403. A session's linked networks build up across sign-ins, and unlink
 * removes from that same set, so a later me call sees the change. Each accepted action is appended
 * under its name, and add_feedback and add_file return that entry's 1-based position as the id.
 * Action errors still answer HTTP 200 with status error.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own server, notes-service.example:
 * <ul>
 * <li>POST /mod/api?action=... (ApiHttp): add_feedback, tell_friends, me, fb_like, unlink, add_file.
 * Answers {"status":"ok","data":{...}} or {"status":"error","description":...}. A request carrying
 * the session cookie must carry one this server issued; requests without one are served too
 * (before sign-in the app has none to send).</li>
 * <li>The web sign-in pages OAuthActivity loads: /action/google/oauth, /action/facebook/request and
 * /action/twitter/request redirect to /action/google/success, /action/facebook/callback and
 * /action/twitter/callback, which link that network to the session (a new one unless the request
 * carries a known session cookie), set the session cookie and show a small page.</li>
 * <li>GET /features: the features page FeaturesActivity shows, the app's note kinds and screens as
 * its menu names them.</li>
 * <li>For tests: GET /stub/received?action=X gives what the actions received as a JSON array
 * (logins under action "login"); POST /stub/reset forgets everything.</li>
 * </ul>
 */
class NotesServiceHandler implements HttpHandler {

    static final String SESSION_COOKIE = "sid";

    private static final Pattern START = Pattern.compile("/action/(google|facebook|twitter)/(oauth|request)");
    private static final Pattern DONE = Pattern.compile("/action/(google|facebook|twitter)/(success|callback)");

    private static final String FEATURES = "<html><body><h1>Deep Memo</h1><ul>"
            + "<li>Text note</li><li>Voice note</li><li>Photo note</li><li>Video note</li><li>Drawing</li>"
            + "<li>Reminder</li><li>To-do lists</li><li>Notes on map</li><li>Calendar</li><li>Statistics</li>"
            + "</ul></body></html>";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /** What each action received, by action name. */
    private final Map<String, List<JsonObject>> mReceived = new LinkedHashMap<>();
    /** Session id -> networks linked to it. */
    private final Map<String, Set<String>> mSessions = new HashMap<>();
    /** Sign-in tokens handed out by a start URL, not yet used -> network. */
    private final Map<String, String> mPendingLogins = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher start = START.matcher(path);
        Matcher done = DONE.matcher(path);
        if (path.equals("/mod/api") && method.equals("POST")) {
            api(exchange);
        } else if (start.matches() && start.group(2).equals(startStep(start.group(1)))) {
            startLogin(exchange, start.group(1));
        } else if (done.matches() && done.group(2).equals(doneStep(done.group(1)))) {
            finishLogin(exchange, done.group(1));
        } else if (path.equals("/features") && method.equals("GET")) {
            Http.send(exchange, 200, "text/html", FEATURES);
        } else if (path.equals("/stub/received") && method.equals("GET")) {
            List<JsonObject> received = mReceived.get(Http.query(exchange).get("action"));
            Http.send(exchange, 200, "application/json", mGson.toJson(received == null ? List.of() : received));
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mReceived.clear();
            mSessions.clear();
            mPendingLogins.clear();
            Http.send(exchange, 200, "application/json", "{}");
        } else {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }

    private static String startStep(String network) {
        return network.equals("google") ? "oauth" : "request";
    }

    private static String doneStep(String network) {
        return network.equals("google") ? "success" : "callback";
    }

    private void startLogin(HttpExchange exchange, String network) throws IOException {
        String token = UUID.randomUUID().toString();
        mPendingLogins.put(token, network);
        String scheme = exchange instanceof HttpsExchange ? "https" : "http";
        Http.redirect(exchange, scheme + "://notes-service.example/action/" + network + "/"
                + doneStep(network) + "?token=" + token);
    }

    private void finishLogin(HttpExchange exchange, String network) throws IOException {
        String token = Http.query(exchange).get("token");
        if (token == null || !network.equals(mPendingLogins.remove(token))) {
            Http.send(exchange, 403, "text/html", "<html><body><p>Sign-in failed</p></body></html>");
            return;
        }
        String session = Http.cookies(exchange).get(SESSION_COOKIE);
        if (session == null || !mSessions.containsKey(session)) {
            session = UUID.randomUUID().toString().replace("-", "");
            mSessions.put(session, new LinkedHashSet<>());
        }
        mSessions.get(session).add(network);
        JsonObject login = new JsonObject();
        login.addProperty("network", network);
        login.addProperty("session", session);
        record("login", login);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        Http.send(exchange, 200, "text/html",
                "<html><body><p>Signed in with " + network + "</p></body></html>");
    }

    private void api(HttpExchange exchange) throws IOException {
        String action = Http.query(exchange).get("action");
        byte[] body = Http.body(exchange);
        String session = Http.cookies(exchange).get(SESSION_COOKIE);
        if (session != null && !mSessions.containsKey(session)) {
            error(exchange, "Not signed in");
            return;
        }
        JsonObject data;
        try {
            String field = Http.form(exchange, body).get("data");
            data = field == null ? new JsonObject() : JsonParser.parseString(field).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            error(exchange, "Bad data");
            return;
        }
        Set<String> accounts = session == null ? new LinkedHashSet<>() : mSessions.get(session);
        JsonObject kept = new JsonObject();
        if (session != null) {
            kept.addProperty("session", session);
        }
        JsonObject reply = new JsonObject();
        switch (action == null ? "" : action) {
            case "add_feedback": {
                String text = string(data, "text");
                if (text == null || text.isEmpty()) {
                    error(exchange, "Feedback text is empty");
                    return;
                }
                kept.addProperty("text", text);
                kept.addProperty("device", string(data, "device"));
                kept.addProperty("email", string(data, "email"));
                reply.addProperty("id", record(action, kept));
                break;
            }
            case "tell_friends": {
                JsonElement contacts = data.get("contacts");
                if (contacts == null || !contacts.isJsonArray() || contacts.getAsJsonArray().isEmpty()) {
                    error(exchange, "No contacts");
                    return;
                }
                kept.add("contacts", contacts);
                record(action, kept);
                reply.addProperty("sent", contacts.getAsJsonArray().size());
                break;
            }
            case "me":
                record(action, kept);
                reply.add("accounts", mGson.toJsonTree(accounts));
                break;
            case "fb_like":
                record(action, kept);
                reply.addProperty("liked", true);
                break;
            case "unlink": {
                String adapter = string(data, "adapter");
                if (adapter == null || adapter.isEmpty()) {
                    error(exchange, "No account given");
                    return;
                }
                if (session != null && !accounts.remove(adapter)) {
                    error(exchange, "Account not linked: " + adapter);
                    return;
                }
                kept.addProperty("adapter", adapter);
                record(action, kept);
                reply.add("accounts", mGson.toJsonTree(accounts));
                break;
            }
            case "add_file": {
                Http.Part file = null;
                for (Http.Part part : Http.multipart(exchange, body)) {
                    if (part.filename != null) {
                        file = part;
                    }
                }
                if (file == null) {
                    error(exchange, "No file");
                    return;
                }
                kept.addProperty("name", file.name);
                kept.addProperty("filename", file.filename);
                kept.addProperty("type", file.contentType);
                kept.addProperty("size", file.content.length);
                kept.addProperty("content", Base64.getEncoder().encodeToString(file.content));
                reply.addProperty("id", record(action, kept));
                reply.addProperty("size", file.content.length);
                break;
            }
            default:
                error(exchange, "Unknown action: " + action);
                return;
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("status", "ok");
        ok.add("data", reply);
        Http.send(exchange, 200, "application/json", mGson.toJson(ok));
    }

    private static String string(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Keeps what an action received; returns its number (1-based) within that action. */
    private int record(String action, JsonObject kept) {
        List<JsonObject> list = mReceived.computeIfAbsent(action, a -> new ArrayList<>());
        list.add(kept);
        return list.size();
    }

    private void error(HttpExchange exchange, String description) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", "error");
        error.addProperty("description", description);
        Http.send(exchange, 200, "application/json", mGson.toJson(error));
    }
}
