/*
 * Follows the app's first screens. LauncherActivity finishes at once and starts either
 * LoginActivity or DashboardActivity, and the tests tell which by the component of the intent it
 * started. On first launch it opens login. Skipping login through the button or the logo goes to
 * the dashboard and makes later launches go straight there. A login attempt without a password
 * leaves the dialog open, starts nothing and keeps the first-launch state.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds a fresh launcher each time, so a test can call it twice and compare the first and
     * later launches.
     */
    private Intent launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    private LoginActivity firstLaunchLogin() {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void firstLaunchOpensLoginAndNoLoginOpensDashboardFromThenOn() {
        LoginActivity login = firstLaunchLogin();
        login.findViewById(R.id.login_btn_nologin).performClick();

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A second launch after skipping login goes to the dashboard, so the choice was stored.
        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void logoSkipsLoginToo() {
        LoginActivity login = firstLaunchLogin();
        login.findViewById(R.id.login_img).performClick();

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void loginWithEmptyPasswordDoesNothing() {
        LoginActivity login = firstLaunchLogin();
        login.findViewById(R.id.login_btn_login).performClick();

        Dialog auth = ShadowDialog.getLatestDialog();
        assertTrue(auth instanceof AuthDialog);
        ((EditText) auth.findViewById(R.id.txt_auth_email)).setText("user@gmail.com");
        auth.findViewById(R.id.btn_auth_sync).performClick();

        // The same dialog is still the latest and still showing, so no new dialog replaced it.
        assertSame(auth, ShadowDialog.getLatestDialog());
        assertTrue(auth.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No Gmail account is stored, and the app still counts as on its first launch.
        assertFalse(new UserCredentials(RuntimeEnvironment.getApplication()).hasGmailAccount());
        assertTrue(new UserCredentials(RuntimeEnvironment.getApplication()).isFirstLaunch());
    }
}
