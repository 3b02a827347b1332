package ua.renlalix.deepmemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.network.FacebookUtils;
import ua.renlalix.deepmemo.network.SyncService;

/**
 * Test steps shared by the tests: waiting for the app's background work, running the started
 * SyncService, the Google account on the host, ticking a preference as a tap does, and, against
 * the stand-in server (stubs/with-server.sh), calling it and reading what its stand-ins received.
 */
public final class StandIns {

    /** The GreenMail account stubs/start.sh creates. */
    public static final String USER = "user@gmail.com";
    public static final String PASSWORD = "stubmail";

    private static final long TIMEOUT_MS = 30000;

    private StandIns() {
    }

    /**
     * Runs the main looper (where worker threads report) until the condition holds; fails after
     * 30 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Runs the next started service (SyncService) on this thread as its worker thread would: waits
     * for the app to start it, then handles its intent to the end. Returns the intent.
     */
    public static Intent runSyncService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        Method handle = WakefulIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    /** Calls the url with this method; returns the answer's body. */
    public static String http(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * GET https://host/stub/received: what that stand-in kept, oldest first. The notes service
     * keeps them by action: pass its host with the query, "notes-service.example?action=X".
     */
    public static JSONArray received(String host) throws Exception {
        int query = host.indexOf('?');
        String url = query < 0 ? "https://" + host + "/stub/received"
                : "https://" + host.substring(0, query) + "/stub/received" + host.substring(query);
        return new JSONArray(http("GET", url));
    }

    /** Adds the Google account to the host's AccountManager with a token of this type. */
    public static Account googleAccount(String tokenType, String token) {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(USER, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, tokenType, token);
        return account;
    }

    /** The newest message with this subject in the test account's inbox, read over IMAPS. */
    public static MimeMessage mail(String subject) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imaps");
        store.connect("imap.gmail.com", 993, USER, PASSWORD);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            MimeMessage found = null;
            for (Message message : inbox.getMessages()) {
                if (subject.equals(message.getSubject())) {
                    found = new MimeMessage((MimeMessage) message);
                }
            }
            return found;
        } finally {
            store.close();
        }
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
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String page = http("GET", shadowOf(webView).getLastLoadedUrl());
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, allow.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, allow.group(1)));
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
}
