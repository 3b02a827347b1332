/*
 * Keeps the lists and tasks in two insertion-ordered maps, with each list's task map held in
 * mTasks under the list's id; handle matches the path and checks auth, then serve branches on
 * collection or item and on method, and update fills in and answers a created or changed item.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for www.googleapis.com's Tasks API v1 (JSON), keeping task lists and their tasks in
 * memory: /tasks/v1/users/@me/lists (GET, POST), /users/@me/lists/ID (GET, PUT, DELETE),
 * /tasks/v1/lists/ID/tasks (GET, POST) and /lists/ID/tasks/TASK (GET, PUT, DELETE). A list feed
 * always carries "items" (empty when there are none). Every API request needs an auth token.
 * For tests: GET /stub/tasks gives every list with its tasks; POST /stub/reset forgets them.
 */
class TasksHandler implements HttpHandler {

    private static final String BASE = "https://www.googleapis.com/tasks/v1";
    private static final Pattern LISTS = Pattern.compile("/tasks/v1/users/@me/lists(?:/([\\w-]+))?");
    private static final Pattern TASKS = Pattern.compile("/tasks/v1/lists/([\\w-]+)/tasks(?:/([\\w-]+))?");
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private final Map<String, JsonObject> mLists = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> mTasks = new LinkedHashMap<>();
    private int mNextId = 1;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/stub/tasks") && method.equals("GET")) {
            JsonArray all = new JsonArray();
            for (JsonObject list : mLists.values()) {
                JsonObject copy = list.deepCopy();
                copy.add("tasks", items(mTasks.get(list.get("id").getAsString()), Integer.MAX_VALUE));
                all.add(copy);
            }
            Http.send(exchange, 200, "application/json", all.toString());
            return;
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mLists.clear();
            mTasks.clear();
            Http.send(exchange, 200, "application/json", "{}");
            return;
        }
        Matcher lists = LISTS.matcher(path);
        Matcher tasks = TASKS.matcher(path);
        if (!lists.matches() && !tasks.matches()) {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
            return;
        }
        if (!Http.authorized(exchange)) {
            return;
        }
        JsonObject body = null;
        if (method.equals("POST") || method.equals("PUT")) {
            JsonElement json = JsonParser.parseString(new String(Http.body(exchange), StandardCharsets.UTF_8));
            body = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
        if (lists.matches()) {
            String id = lists.group(1);
            if (id == null) {
                serve(exchange, method, mLists, null, body, "tasks#taskList");
            } else {
                serve(exchange, method, mLists, id, body, "tasks#taskList");
                if (method.equals("DELETE")) {
                    mTasks.remove(id);
                }
            }
        } else if (!mLists.containsKey(tasks.group(1))) {
            Http.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        } else {
            serve(exchange, method, mTasks.get(tasks.group(1)), tasks.group(2), body, "tasks#task");
        }
    }

    /** GET/POST on a collection (id null), GET/PUT/DELETE on one of its items. */
    private void serve(HttpExchange exchange, String method, Map<String, JsonObject> items, String id,
            JsonObject body, String kind) throws IOException {
        boolean list = kind.equals("tasks#taskList");
        String status = body != null && body.has("status") ? body.get("status").getAsString() : "needsAction";
        if (!list && !status.equals("completed") && !status.equals("needsAction")) {
            Http.send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad status\"}}");
        } else if (id == null && method.equals("GET")) {
            String max = Http.query(exchange).get("maxResults");
            JsonObject feed = new JsonObject();
            feed.addProperty("kind", list ? "tasks#taskLists" : "tasks#tasks");
            // Without maxResults every item comes back, and a capped feed carries no
            // nextPageToken, whereas the Tasks API pages its results and gives a token for
            // fetching the next page.
            feed.add("items", items(items, max == null ? Integer.MAX_VALUE : Integer.parseInt(max)));
            Http.send(exchange, 200, "application/json", feed.toString());
        } else if (id == null && method.equals("POST")) {
            JsonObject item = new JsonObject();
            String newId = (list ? "L" : "T") + mNextId++;
            item.addProperty("kind", kind);
            item.addProperty("id", newId);
            item.addProperty("selfLink", BASE + (list ? "/users/@me/lists/" : "/lists/" + listOf(items) + "/tasks/") + newId);
            if (list) {
                mTasks.put(newId, new LinkedHashMap<>());
            } else {
                item.addProperty("position", String.format("%020d", items.size()));
            }
            items.put(newId, item);
            update(exchange, item, body, list);
        } else if (id != null && items.containsKey(id) && method.equals("GET")) {
            Http.send(exchange, 200, "application/json", items.get(id).toString());
        } else if (id != null && items.containsKey(id) && method.equals("PUT")) {
            update(exchange, items.get(id), body, list);
        } else if (id != null && items.containsKey(id) && method.equals("DELETE")) {
            items.remove(id);
            exchange.sendResponseHeaders(204, -1);
        } else if (id != null && !items.containsKey(id)) {
            Http.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        } else {
            Http.send(exchange, 405, "text/plain", "Not allowed: " + method);
        }
    }

    private String listOf(Map<String, JsonObject> tasks) {
        for (Map.Entry<String, Map<String, JsonObject>> entry : mTasks.entrySet()) {
            if (entry.getValue() == tasks) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Takes title (and a task's status) from the body, stamps it and answers it. */
    private void update(HttpExchange exchange, JsonObject item, JsonObject body, boolean list) throws IOException {
        String now = ZonedDateTime.now(ZoneOffset.UTC).format(RFC3339);
        // Only the title and, for a task, the status are kept from the body; fields the Tasks API
        // also stores on a task, such as notes, due and parent, are dropped here and never
        // returned.
        item.addProperty("title", body.has("title") && !body.get("title").isJsonNull() ? body.get("title").getAsString() : "");
        item.addProperty("updated", now);
        if (!list) {
            String status = body.has("status") ? body.get("status").getAsString() : "needsAction";
            item.addProperty("status", status);
            if (status.equals("completed") && !item.has("completed")) {
                item.addProperty("completed", now);
            } else if (!status.equals("completed")) {
                item.remove("completed");
            }
        }
        Http.send(exchange, 200, "application/json", item.toString());
    }

    private static JsonArray items(Map<String, JsonObject> items, int max) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items.values()) {
            if (array.size() < max) {
                array.add(item);
            }
        }
        return array;
    }
}
