package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for VK's API host, api.vk.com:
 * <ul>
 * <li>/method/wall.post (GET or POST) with access_token and message: keeps the post on the wall of
 * that token's user and answers {"response":{"post_id":n}}. Without a token it answers VK's
 * error 5, without message and attachments error 100, as {"error":{"error_code":..,"error_msg":..}}.
 * The app gets its token elsewhere, so any non-empty token names a user.</li>
 * <li>For tests: GET /stub/received gives the posts kept, oldest first; POST /stub/reset forgets
 * them.</li>
 * </ul>
 */
class VkApiHandler implements HttpHandler {

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<JsonObject> mPosts = new ArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/method/wall.post")) {
            Map<String, String> params = Http.query(exchange);
            params.putAll(Http.form(exchange, Http.body(exchange)));
            wallPost(exchange, params);
        } else if (path.equals("/stub/received") && method.equals("GET")) {
            Http.send(exchange, 200, "application/json", mGson.toJson(mPosts));
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mPosts.clear();
            Http.send(exchange, 200, "application/json", "{}");
        } else if (path.startsWith("/method/")) {
            error(exchange, 3, "Unknown method passed");
        } else {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }

    private void wallPost(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("access_token");
        if (token == null || token.isEmpty()) {
            error(exchange, 5, "User authorization failed: no access_token passed.");
            return;
        }
        String message = params.get("message");
        String attachments = params.get("attachments");
        if ((message == null || message.isEmpty()) && (attachments == null || attachments.isEmpty())) {
            error(exchange, 100, "One of the parameters specified was missing or invalid: message is undefined");
            return;
        }
        JsonObject post = new JsonObject();
        post.addProperty("post_id", mPosts.size() + 1);
        post.addProperty("access_token", token);
        post.addProperty("message", message);
        if (attachments != null) {
            post.addProperty("attachments", attachments);
        }
        mPosts.add(post);
        JsonObject response = new JsonObject();
        response.add("post_id", post.get("post_id"));
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        Http.send(exchange, 200, "application/json", mGson.toJson(reply));
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_msg", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        Http.send(exchange, 200, "application/json", mGson.toJson(reply));
    }
}
