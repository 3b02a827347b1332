package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Facebook's Graph API, graph.facebook.com, as the app's Facebook SDK stand-in calls it:
 * <ul>
 * <li>/oauth/access_token (GET or POST) with client_id and scope: issues a user access token and
 * answers "access_token=..&amp;expires=..".</li>
 * <li>POST /me/feed with access_token and message, picture, link, ...: keeps the post on that
 * user's wall and answers {"id":"&lt;user&gt;_&lt;n&gt;"}; GET /me/feed answers {"data":[...]} with
 * the user's posts, newest first. Posting needs a token this server issued with the
 * publish_stream permission.</li>
 * <li>Errors answer 400 with {"error":{"message":..,"type":"OAuthException"}} as Graph does.</li>
 * <li>For tests: GET /stub/received gives every post kept, oldest first (with the user id);
 * POST /stub/reset forgets everything.</li>
 * </ul>
 */
class FacebookGraphHandler implements HttpHandler {

    /** Tokens stay valid for 60 days, as Graph's long-lived tokens do. */
    private static final long EXPIRES_SECONDS = 60L * 24 * 60 * 60;

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /** Access token -> the user and permissions it was issued for. */
    private final Map<String, Grant> mTokens = new HashMap<>();
    /** Every post received, oldest first. */
    private final List<JsonObject> mPosts = new ArrayList<>();
    private long mNextUser = 100001;

    private static final class Grant {
        String user;
        List<String> scope;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> params = Http.query(exchange);
        params.putAll(Http.form(exchange, Http.body(exchange)));
        if (path.equals("/oauth/access_token")) {
            accessToken(exchange, params);
        } else if (path.equals("/me/feed") && method.equals("POST")) {
            post(exchange, params);
        } else if (path.equals("/me/feed") && method.equals("GET")) {
            feed(exchange, params);
        } else if (path.equals("/stub/received") && method.equals("GET")) {
            Http.send(exchange, 200, "application/json", mGson.toJson(mPosts));
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mTokens.clear();
            mPosts.clear();
            Http.send(exchange, 200, "application/json", "{}");
        } else {
            error(exchange, "GraphMethodException", "Unsupported " + method + " request: " + path);
        }
    }

    private void accessToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            error(exchange, "OAuthException", "Missing client_id parameter.");
            return;
        }
        Grant grant = new Grant();
        grant.user = String.valueOf(mNextUser++);
        String scope = params.get("scope");
        grant.scope = scope == null ? List.of() : Arrays.asList(scope.split(","));
        String token = "fb" + UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, grant);
        Http.send(exchange, 200, "text/plain", "access_token=" + token + "&expires=" + EXPIRES_SECONDS);
    }

    /** The grant of the request's token, or null after answering the error. */
    private Grant grant(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("access_token");
        if (token == null) {
            error(exchange, "OAuthException", "An active access token must be used to query information about the current user.");
            return null;
        }
        Grant grant = mTokens.get(token);
        if (grant == null) {
            error(exchange, "OAuthException", "Invalid OAuth access token.");
        }
        return grant;
    }

    private void post(HttpExchange exchange, Map<String, String> params) throws IOException {
        Grant grant = grant(exchange, params);
        if (grant == null) {
            return;
        }
        if (!grant.scope.contains("publish_stream")) {
            error(exchange, "OAuthException", "(#200) The user hasn't authorized the application to perform this action");
            return;
        }
        if (!params.containsKey("message") && !params.containsKey("link") && !params.containsKey("picture")) {
            error(exchange, "OAuthException", "(#100) Missing message or attachment");
            return;
        }
        JsonObject post = new JsonObject();
        post.addProperty("id", grant.user + "_" + (mPosts.size() + 1));
        post.addProperty("from", grant.user);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token") && !param.getKey().equals("format")) {
                post.addProperty(param.getKey(), param.getValue());
            }
        }
        mPosts.add(post);
        JsonObject reply = new JsonObject();
        reply.add("id", post.get("id"));
        Http.send(exchange, 200, "application/json", mGson.toJson(reply));
    }

    private void feed(HttpExchange exchange, Map<String, String> params) throws IOException {
        Grant grant = grant(exchange, params);
        if (grant == null) {
            return;
        }
        JsonArray data = new JsonArray();
        for (int i = mPosts.size() - 1; i >= 0; i--) {
            if (mPosts.get(i).get("from").getAsString().equals(grant.user)) {
                data.add(mPosts.get(i));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        Http.send(exchange, 200, "application/json", mGson.toJson(reply));
    }

    private void error(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        Http.send(exchange, 400, "application/json", mGson.toJson(reply));
    }
}
