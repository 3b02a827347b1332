package ua.renlalix.deepmemo.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.SyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's feedback page sends the typed text to the notes service through SyncService.
 * Needs the stand-in server (stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSendTest {

    private Application mApp;
    private DashboardActivity mActivity;

    @Before
    public void setUp() throws Exception {
        stub("POST", "/stub/reset");
        mApp = RuntimeEnvironment.getApplication();
        new UserCredentials(mApp).setGmailAccount("writer@gmail.com");
        mActivity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(mApp).clearStartedServices();
    }

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    @Test
    public void typedFeedbackReachesServerWithDeviceAndEmail() throws Exception {
        ((EditText) mActivity.findViewById(R.id.feedback_text)).setText("Great app");
        mActivity.findViewById(R.id.feedback_send).performClick();

        assertEquals(mApp.getString(R.string.notificaiton_feedbackSent), ShadowToast.getTextOfLatestToast());
        runSyncService(shadowOf(mApp).getNextStartedService());
        JSONObject got = received("add_feedback").getJSONObject(0);
        assertEquals("Great app", got.getString("text"));
        assertEquals(Build.MODEL + "; Android : " + Build.VERSION.RELEASE, got.getString("device"));
        assertEquals("writer@gmail.com", got.getString("email"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        mActivity.findViewById(R.id.feedback_send).performClick();

        assertEquals(mApp.getString(R.string.notification_warnNoFeedback), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void withoutConnectionFeedbackSaysSoAndSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) mActivity.findViewById(R.id.feedback_text)).setText("Great app");
        mActivity.findViewById(R.id.feedback_send).performClick();

        assertEquals(mApp.getString(R.string.notification_connection_problem), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals(0, received("add_feedback").length());
    }

    private static void runSyncService(Intent intent) throws Exception {
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** What the stand-in's action received; waits a while for the service's worker thread. */
    static JSONArray received(String action) throws Exception {
        JSONArray got = new JSONArray();
        for (int i = 0; i < 50 && got.length() == 0; i++) {
            got = new JSONArray(stub("GET", "/stub/received?action=" + action));
            if (got.length() == 0) {
                Thread.sleep(100);
            }
        }
        return got;
    }

    static String stub(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://notes-service.example" + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
