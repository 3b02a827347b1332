/*
 * Checks that the Preferences screen builds its check boxes from settings already stored: the test
 * writes them through UserCredentials and the default shared preferences, then builds the activity
 * and reads each CheckBoxPreference by key.
 */
package ua.renlalix.deepmemo.ui;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.deepmemo.model.UserCredentials;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @SuppressWarnings("deprecation")
    private static boolean checked(Preferences prefs, String key) {
        // A key that names no preference, or one that is not a CheckBoxPreference, fails here on
        // the cast or the call.
        return ((CheckBoxPreference) prefs.findPreference(key)).isChecked();
    }

    @Test
    public void switchesShowTheStoredSettings() {
        UserCredentials credentials = new UserCredentials(RuntimeEnvironment.getApplication());
        credentials.setGmailAccount("user@gmail.com");
        // The gmailAccountCheck box is expected ticked once this account and password are stored.
        credentials.setGmailPassword("secret");
        credentials.setGoogleDocsShare(true);
        credentials.setGoogleTasksShare(true);
        credentials.setGoogleTasksToken("token");
        credentials.setPicasaShare(false);
        credentials.setOCR(true);
        credentials.setFacebookShare(true);
        // The Twitter box was ticked once, but the authorization failed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shareTwitter", true).commit();
        // The box must show false, as set here, even though the raw shareTwitter key was written
        // true just above.
        credentials.setTwitterShare(false);

        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();

        assertEquals(true, checked(prefs, "gmailAccountCheck"));
        assertEquals(true, checked(prefs, "googleDocs"));
        assertEquals(true, checked(prefs, "googleTasks"));
        assertEquals(false, checked(prefs, "picasa"));
        assertEquals(true, checked(prefs, "ocr"));
        assertEquals(true, checked(prefs, "shareFacebook"));
        assertEquals(false, checked(prefs, "shareTwitter"));
    }
}
