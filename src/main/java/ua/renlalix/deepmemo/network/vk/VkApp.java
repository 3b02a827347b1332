/*
 * Posts a message to the user's VK wall. The form body is built from the token that VkSession
 * reads from preferences, sent to wall.post over HttpURLConnection, and judged a success by a
 * "response" key in the JSON reply. The call blocks until the whole reply has been read.
 */
package ua.renlalix.deepmemo.network.vk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the VK API methods the app uses with the stored session token.
 */
public class VkApp {

    private static final String TAG = "VkApp";

    private static final String URL_WALL_POST = "https://api.vk.com/method/wall.post";

    private VkSession mSession;

    public VkApp(Context context) {
        mSession = new VkSession(context);
    }

    /**
     * Posts the message on the user's own wall. VK answers {"response":{"post_id":...}} on
     * success and {"error":{...}} otherwise; any failure gives false.
     */
    public boolean postToWall(String message) {
        try {
            // Both values are percent-encoded as UTF-8 so that spaces, '&' or '=' in the message
            // cannot split the form fields; for example "a&b" is sent as "a%26b".
            String body = "access_token=" + URLEncoder.encode(mSession.getAccessToken(), "UTF-8")
                    + "&message=" + URLEncoder.encode(message, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(URL_WALL_POST).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body must be written and its stream closed before getInputStream, which
                // sends the request and waits for the reply.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();

                // getInputStream throws IOException on an HTTP error status, so that case ends in
                // the false return below.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Reads 1024-byte chunks until read returns -1, copying only the n bytes each read
                // filled.
                while ((n = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, n);
                }
                in.close();
                String json = reply.toString("UTF-8");
                Log.d(TAG, json);
                // An {"error":...} reply parses but has no "response" key, so it gives false; a
                // body that is not JSON throws JSONException.
                return new JSONObject(json).has("response");
            } finally {
                // Runs on return and on exception alike, so the connection is released on every
                // path.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
