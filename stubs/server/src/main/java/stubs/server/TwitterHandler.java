/*
 * Runs the three-legged OAuth 1.0a flow over mTokens. A request token gets its verifier when the
 * authorize page is shown, and the access_token call trades it for an access token. Only an access
 * token may post a status into mStatuses. For every signed call, verify rebuilds the signature
 * base string from the query, form and Authorization-header parameters together.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Twitter's API host, api.twitter.com, as twitter4j 2.2.5 calls it by default
 * (http://api.twitter.com/oauth/... and /1/...), OAuth 1.0a with HMAC-SHA1 signatures:
 * <ul>
 * <li>POST /oauth/request_token, signed with a known consumer: issues a request token for the
 * oauth_callback given.</li>
 * <li>GET /oauth/authorize?oauth_token=..: the sign-in page. Its "Authorize app" link is the
 * callback URL with oauth_token and a fresh oauth_verifier; its "Cancel" link is the callback with
 * denied=&lt;token&gt;.</li>
 * <li>POST /oauth/access_token, signed with the request token and carrying its verifier: issues an
 * access token; answers oauth_token, oauth_token_secret, user_id and screen_name.</li>
 * <li>POST /1/statuses/update.json with status, signed with an access token: keeps the status and
 * answers it as a status object.</li>
 * <li>Every signature is checked against the consumer's and the token's secrets; a bad or
 * missing one answers 401.</li>
 * <li>For tests: GET /stub/received gives the statuses kept, oldest first; POST /stub/reset
 * forgets tokens and statuses.</li>
 * </ul>
 */
class TwitterHandler implements HttpHandler {

    /** The registered applications: consumer key -> consumer secret (the app's placeholders). */
    private static final Map<String, String> CONSUMERS = Map.of(
            "deepmemo-consumer-key", "deepmemo-consumer-secret");

    private static final String SCREEN_NAME = "deepmemo_user";
    private static final long USER_ID = 4242;

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /** Issued token -> its secret and state. */
    private final Map<String, Token> mTokens = new HashMap<>();
    private final List<JsonObject> mStatuses = new ArrayList<>();

    private static final class Token {
        String key;
        String secret;
        String consumer;
        boolean access;
        String callback;
        String verifier;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/stub/received") && method.equals("GET")) {
            Http.send(exchange, 200, "application/json", mGson.toJson(mStatuses));
            return;
        }
        if (path.equals("/stub/reset") && method.equals("POST")) {
            mTokens.clear();
            mStatuses.clear();
            Http.send(exchange, 200, "application/json", "{}");
            return;
        }
        if (path.equals("/oauth/authorize") && method.equals("GET")) {
            authorizePage(exchange);
            return;
        }
        Map<String, String> params = Http.query(exchange);
        params.putAll(Http.form(exchange, Http.body(exchange)));
        Map<String, String> oauth = oauthHeader(exchange);
        if (path.equals("/oauth/request_token") && method.equals("POST")) {
            if (verify(exchange, params, oauth, false) == null) {
                return;
            }
            String callback = param(params, oauth, "oauth_callback");
            if (callback == null) {
                Http.send(exchange, 401, "text/plain", "Missing oauth_callback");
                return;
            }
            Token token = issue(oauth.get("oauth_consumer_key"), false);
            token.callback = callback;
            Http.send(exchange, 200, "text/plain", "oauth_token=" + token.key + "&oauth_token_secret="
                    + token.secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token") && method.equals("POST")) {
            Token request = verify(exchange, params, oauth, true);
            if (request == null) {
                return;
            }
            String verifier = param(params, oauth, "oauth_verifier");
            if (request.access || request.verifier == null || !request.verifier.equals(verifier)) {
                Http.send(exchange, 401, "text/plain", "Invalid oauth_verifier parameter");
                return;
            }
            mTokens.remove(oauth.get("oauth_token"));
            Token token = issue(request.consumer, true);
            Http.send(exchange, 200, "text/plain", "oauth_token=" + token.key + "&oauth_token_secret="
                    + token.secret + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
        } else if (path.equals("/1/statuses/update.json") && method.equals("POST")) {
            Token token = verify(exchange, params, oauth, true);
            if (token == null) {
                return;
            }
            if (!token.access) {
                error(exchange, 401, "Invalid / expired Token");
                return;
            }
            update(exchange, params.get("status"));
        } else {
            error(exchange, 404, "Sorry, that page does not exist");
        }
    }

    private void authorizePage(HttpExchange exchange) throws IOException {
        String key = Http.query(exchange).get("oauth_token");
        Token token = key == null ? null : mTokens.get(key);
        if (token == null || token.access) {
            Http.send(exchange, 403, "text/html",
                    "<html><body><p>Whoa there! The request token for this page is invalid.</p></body></html>");
            return;
        }
        token.verifier = UUID.randomUUID().toString().replace("-", "");
        // A callback of "oob" is turned into a link like any URL here, whereas Twitter shows the
        // user a PIN to type into the app instead.
        String sep = token.callback.contains("?") ? "&" : "?";
        String allow = token.callback + sep + "oauth_token=" + key + "&oauth_verifier=" + token.verifier;
        String deny = token.callback + sep + "denied=" + key;
        Http.send(exchange, 200, "text/html", "<html><body><p>Authorize the application to use your account?</p>"
                + "<a id=\"allow\" href=\"" + allow + "\">Authorize app</a> "
                + "<a id=\"deny\" href=\"" + deny + "\">Cancel</a></body></html>");
    }

    private void update(HttpExchange exchange, String text) throws IOException {
        // Text of any length and text repeating an earlier status are both accepted, whereas
        // Twitter refuses a status over its length limit or one that duplicates a recent one.
        if (text == null || text.isEmpty()) {
            error(exchange, 403, "Missing required parameter: status");
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        String now = format.format(new Date());
        JsonObject user = new JsonObject();
        user.addProperty("id", USER_ID);
        user.addProperty("screen_name", SCREEN_NAME);
        user.addProperty("name", SCREEN_NAME);
        user.addProperty("created_at", now);
        JsonObject status = new JsonObject();
        status.addProperty("id", 1000L + mStatuses.size() + 1);
        status.addProperty("text", text);
        status.addProperty("created_at", now);
        status.addProperty("source", "web");
        status.addProperty("truncated", false);
        status.add("user", user);
        mStatuses.add(status);
        Http.send(exchange, 200, "application/json", mGson.toJson(status));
    }

    private Token issue(String consumer, boolean access) {
        Token token = new Token();
        token.consumer = consumer;
        token.access = access;
        token.secret = UUID.randomUUID().toString().replace("-", "");
        token.key = (access ? USER_ID + "-" : "") + UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token.key, token);
        return token;
    }

    private static String param(Map<String, String> params, Map<String, String> oauth, String name) {
        return oauth.containsKey(name) ? oauth.get(name) : params.get(name);
    }

    /**
     * Checks the request's HMAC-SHA1 signature against the consumer's secret and, when a token is
     * required, the secret of a token this server issued. Answers 401 and returns null when it
     * fails; otherwise returns the token (an empty one when none is required).
     */
    private Token verify(HttpExchange exchange, Map<String, String> params, Map<String, String> oauth,
            boolean needsToken) throws IOException {
        // Only the consumer, token and signature are checked. oauth_timestamp and oauth_nonce go
        // into the base string but are never tested for age or reuse, both of which Twitter
        // rejects.
        String consumerSecret = CONSUMERS.get(oauth.get("oauth_consumer_key"));
        String signature = oauth.get("oauth_signature");
        if (consumerSecret == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            error(exchange, 401, "Could not authenticate with OAuth.");
            return null;
        }
        Token token = new Token();
        String tokenKey = oauth.get("oauth_token");
        if (needsToken) {
            token = tokenKey == null ? null : mTokens.get(tokenKey);
            if (token == null || !token.consumer.equals(oauth.get("oauth_consumer_key"))) {
                error(exchange, 401, "Invalid / expired Token");
                return null;
            }
        }
        TreeMap<String, List<String>> all = new TreeMap<>();
        for (Map<String, String> source : List.of(params, oauth)) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm")) {
                    all.computeIfAbsent(encode(entry.getKey()), k -> new ArrayList<>()).add(encode(entry.getValue()));
                }
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : all.entrySet()) {
            entry.getValue().sort(null);
            for (String value : entry.getValue()) {
                normalized.append(normalized.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":(80|443)$", "").toLowerCase(Locale.ROOT);
        String url = (exchange instanceof HttpsExchange ? "https" : "http") + "://" + host
                + exchange.getRequestURI().getPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(consumerSecret) + "&" + (needsToken ? encode(token.secret) : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature))) {
                error(exchange, 401, "Incorrect signature");
                return null;
            }
        } catch (Exception e) {
            error(exchange, 401, "Incorrect signature");
            return null;
        }
        return token;
    }

    /** The parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
    private static Map<String, String> oauthHeader(HttpExchange exchange) {
        Map<String, String> oauth = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return oauth;
        }
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String value = part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                oauth.putAll(Http.params(part.substring(0, eq).trim() + "=" + value));
            }
        }
        return oauth;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a signs with. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        error.addProperty("request", exchange.getRequestURI().getPath());
        Http.send(exchange, status, "application/json", mGson.toJson(error));
    }
}
