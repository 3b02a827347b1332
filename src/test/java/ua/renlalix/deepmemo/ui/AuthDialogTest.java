/*
 * Signs in through the Gmail dialog opened by the preferences switch and checks what gets stored.
 * A right password must save both account and password and leave the switch on. A wrong password
 * must show the login-failure toast, store no account and leave the switch off. signIn polls with
 * StandIns.waitFor until the dialog closes, and both tests rely on the dialog closing in either
 * case.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.StandIns;
import ua.renlalix.deepmemo.model.UserCredentials;

/**
 * The Gmail sign-in dialog from the preferences' Gmail switch: the password is checked by an
 * IMAPS login at imap.gmail.com (the stand-in server's GreenMail).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthDialogTest {

    private Preferences signIn(String password) throws Exception {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        // Tapping the preference by its key opens the sign-in dialog, which is then taken as the
        // latest dialog.
        StandIns.tap(preferences, "gmailAccountCheck");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_auth_email)).setText(StandIns.USER);
        ((EditText) dialog.findViewById(R.id.txt_auth_password)).setText(password);
        dialog.findViewById(R.id.btn_auth_sync).performClick();
        // Returns only once the dialog is dismissed, so the stored credentials are read after the
        // login check has finished.
        StandIns.waitFor(() -> !dialog.isShowing());
        return preferences;
    }

    @Test
    public void rightPasswordIsCheckedAndStored() throws Exception {
        Preferences preferences = signIn(StandIns.PASSWORD);

        UserCredentials credentials = new UserCredentials(preferences);
        assertEquals(StandIns.USER, credentials.getGmailAccount());
        assertEquals(StandIns.PASSWORD, credentials.getGmailPassword());
        // The switch ends up checked only when the login succeeds.
        assertTrue(((CheckBoxPreference) preferences.findPreference("gmailAccountCheck")).isChecked());
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() throws Exception {
        Preferences preferences = signIn("wrong-password");

        assertEquals(preferences.getString(R.string.notification_login_fail), ShadowToast.getTextOfLatestToast());
        // A failed login leaves the account unset, so getGmailAccount returns null.
        assertNull(new UserCredentials(preferences).getGmailAccount());
        assertFalse(((CheckBoxPreference) preferences.findPreference("gmailAccountCheck")).isChecked());
    }
}
