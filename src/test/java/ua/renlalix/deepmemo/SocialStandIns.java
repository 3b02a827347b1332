package ua.renlalix.deepmemo;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.network.FacebookUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test steps shared by the social-network tests: what the stand-in server's Facebook, Twitter and
 * VK hosts received, ticking a preference as a tap does, and the user's part of Twitter's sign-in.
 * Needs the stand-in server (stubs/with-server.sh).
 */
public final class SocialStandIns {

    private SocialStandIns() {
    }

    /** GET https://host/stub/received: what that stand-in kept, oldest first. */
    public static JSONArray received(String host) throws Exception {
        return new JSONArray(read("https://" + host + "/stub/received"));
    }

    public static String read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * A new process starts without the FacebookUtils singleton and its in-memory session, and
     * opens its own database.
     */
    public static void newProcess() throws Exception {
        DBHelper.closeDb();
        Field instance = FacebookUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the preference's row in the settings list. */
    public static void tap(PreferenceActivity activity, String key) {
        ShadowLooper.idleMainLooper();
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No row for preference " + key);
    }

    /**
     * The user's part of Twitter's sign-in: waits for the app's dialog, reads the authorize page it
     * loads from the stand-in and follows its "Authorize app" link (the callback with the verifier)
     * through the dialog's WebViewClient, as the WebView would.
     */
    public static void approveTwitter() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String page = read(shadowOf(webView).getLastLoadedUrl());
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, allow.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, allow.group(1)));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
