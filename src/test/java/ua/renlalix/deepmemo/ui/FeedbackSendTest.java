/*
 * Tests for the feedback form on the dashboard: text with a connection, no text, and text without
 * a network. setUp resets the notes service's records by POST, stores a Gmail account in
 * UserCredentials, builds the dashboard, and clears the services it started. As a result, each
 * test's started-service checks see only what its own click causes.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.EditText;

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

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.model.UserCredentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.renlalix.deepmemo.StandIns.http;
import static ua.renlalix.deepmemo.StandIns.received;
import static ua.renlalix.deepmemo.StandIns.runSyncService;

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
        http("POST", "http://notes-service.example/stub/reset");
        mApp = RuntimeEnvironment.getApplication();
        new UserCredentials(mApp).setGmailAccount("writer@gmail.com");
        mActivity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Without this, a service started while the dashboard was set up would make the assertNull
        // checks fail.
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
        // The toast comes straight from the click, while the server's record is read only after
        // runSyncService has run the sync work.
        runSyncService();
        JSONObject got = received("notes-service.example?action=add_feedback").getJSONObject(0);
        assertEquals("Great app", got.getString("text"));
        // The device field joins model and release; for example, model "M1" and release "8.1" give
        // "M1; Android : 8.1".
        assertEquals(Build.MODEL + "; Android : " + Build.VERSION.RELEASE, got.getString("device"));
        assertEquals("writer@gmail.com", got.getString("email"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        mActivity.findViewById(R.id.feedback_send).performClick();

        assertEquals(mApp.getString(R.string.notification_warnNoFeedback), ShadowToast.getTextOfLatestToast());
        // An empty field gives a warning toast and no started service, so nothing is queued for
        // sending.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void withoutConnectionFeedbackSaysSoAndSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) mActivity.findViewById(R.id.feedback_text)).setText("Great app");
        mActivity.findViewById(R.id.feedback_send).performClick();

        assertEquals(mApp.getString(R.string.notification_connection_problem), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedService());
        // The server count is checked too, since the reset in setUp left no add_feedback records
        // to start from.
        assertEquals(0, received("notes-service.example?action=add_feedback").length());
    }
}
