/*
 * Stand-in for the Facebook Android SDK's Facebook class: a sign-in and Graph API client.
 * authorize asks https://graph.facebook.com/oauth/access_token for a token (no login dialog) and
 * answers the listener on the calling thread with a Bundle holding access_token and expires_in;
 * the session keeps the token and its expiry. request and dialog send the call as a form to
 * https://graph.facebook.com/<path> with the access_token and return or report the answer.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class Facebook {

    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";

    protected static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

    private final String mAppId;
    private String mAccessToken = null;
    /** Expiry time in ms since the epoch; 0 means the token does not expire. */
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID");
        }
        mAppId = appId;
    }

    /**
     * Signs in with the given permissions. activityCode is ignored: there is no single sign-on
     * activity, so authorizeCallback has nothing to finish.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        Bundle params = new Bundle();
        params.putString("client_id", mAppId);
        params.putString("type", "user_agent");
        if (permissions != null && permissions.length > 0) {
            params.putString("scope", join(permissions));
        }
        String url = GRAPH_BASE_URL + "oauth/access_token";
        Bundle values;
        try {
            values = parseToken(send(url, params, "POST"));
        } catch (IOException e) {
            listener.onError(new DialogError(e.getMessage(), -1, url));
            return;
        } catch (FacebookError e) {
            listener.onFacebookError(e);
            return;
        }
        setAccessToken(values.getString(TOKEN));
        setAccessExpiresIn(values.getString(EXPIRES));
        listener.onComplete(values);
    }

    /**
     * Single sign-on result; never started by this stand-in, so nothing to do.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Sends a Graph API call and returns the response body, also for error answers. The token
     * is added when the session is valid.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws IOException {
        if (graphPath.startsWith("/")) {
            graphPath = graphPath.substring(1);
        }
        Bundle params = new Bundle(parameters);
        params.putString("format", "json");
        if (isSessionValid()) {
            params.putString(TOKEN, getAccessToken());
        }
        return send(GRAPH_BASE_URL + graphPath, params, httpMethod);
    }

    /**
     * Runs the dialog's action against the user's Graph feed ("feed" posts to me/feed) and
     * reports the result: onComplete gets post_id, an error answer gives onFacebookError and a
     * connection failure onError.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        String body;
        try {
            body = request("me/" + action, parameters, "POST");
        } catch (IOException e) {
            listener.onError(new DialogError(e.getMessage(), -1, GRAPH_BASE_URL + "me/" + action));
            return;
        }
        try {
            JSONObject json = parseJson(body);
            Bundle values = new Bundle();
            if (json.has("id")) {
                values.putString("post_id", json.getString("id"));
            }
            listener.onComplete(values);
        } catch (JSONException e) {
            listener.onFacebookError(new FacebookError(e.getMessage()));
        } catch (FacebookError e) {
            listener.onFacebookError(e);
        }
    }

    public boolean isSessionValid() {
        return getAccessToken() != null
                && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /**
     * Seconds from now; "0" or a missing value means the token does not expire.
     */
    public void setAccessExpiresIn(String expiresIn) {
        if (expiresIn != null && !expiresIn.equals("0")) {
            setAccessExpires(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
        } else {
            setAccessExpires(0);
        }
    }

    /**
     * The token answer comes as JSON ({"access_token":..,"expires_in":..}) or as a form
     * (access_token=..&expires=..).
     */
    private static Bundle parseToken(String body) {
        Bundle values = new Bundle();
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = parseJson(trimmed);
                values.putString(TOKEN, json.optString(TOKEN, null));
                if (json.has(EXPIRES)) {
                    values.putString(EXPIRES, json.getString(EXPIRES));
                }
            } catch (JSONException e) {
                throw new FacebookError(e.getMessage());
            }
        } else {
            for (String pair : trimmed.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = URLDecoder.decode(pair.substring(0, eq));
                String value = URLDecoder.decode(pair.substring(eq + 1));
                values.putString(key.equals("expires") ? EXPIRES : key, value);
            }
        }
        if (values.getString(TOKEN) == null) {
            throw new FacebookError("No access_token in the answer");
        }
        return values;
    }

    /**
     * Throws FacebookError when the answer is a Graph error object.
     */
    private static JSONObject parseJson(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message"), error.optString("type"));
        }
        return json;
    }

    private static String send(String url, Bundle params, String method) throws IOException {
        String form = encode(params);
        boolean get = "GET".equalsIgnoreCase(method);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(get ? url + "?" + form : url)
                .openConnection();
        try {
            conn.setRequestMethod(get ? "GET" : "POST");
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(form.getBytes("UTF-8"));
                os.close();
            }
            InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? conn.getInputStream() : conn.getErrorStream();
            return in == null ? "" : read(in);
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(Bundle params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String join(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Callback interface for sign-in and dialog results.
     */
    public static interface DialogListener {

        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
