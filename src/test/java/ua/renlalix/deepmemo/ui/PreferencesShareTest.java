/*
 * Exercises the Facebook and Twitter switches on the Preferences screen against endpoints reached
 * through StandIns helpers. setUp calls newProcess, then builds the screen and a UserCredentials
 * over it. Each test taps a switch with tap, checks what UserCredentials stored, and asks the
 * server what it received or published. A tap toggles the switch, so a second tap signs off.
 * Twitter sign-in also needs approveTwitter after the tap and a waitFor until the share flag is
 * stored.
 */
package ua.renlalix.deepmemo.ui;

import android.preference.CheckBoxPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.renlalix.deepmemo.StandIns.approveTwitter;
import static ua.renlalix.deepmemo.StandIns.http;
import static ua.renlalix.deepmemo.StandIns.newProcess;
import static ua.renlalix.deepmemo.StandIns.received;
import static ua.renlalix.deepmemo.StandIns.tap;
import static ua.renlalix.deepmemo.StandIns.waitFor;

/**
 * The settings screen's Facebook and Twitter share switches against the stand-in server's
 * graph.facebook.com and api.twitter.com (run with stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesShareTest {

    private Preferences mActivity;
    /**
     * Built on the activity, so it reads the settings the screen's switches write.
     */
    private UserCredentials mCredentials;

    @Before
    public void setUp() throws Exception {
        newProcess();
        mActivity = Robolectric.buildActivity(Preferences.class).setup().get();
        mCredentials = new UserCredentials(mActivity);
    }

    @Test
    public void facebookSwitchSignsInAndOff() throws Exception {
        CheckBoxPreference box = (CheckBoxPreference) mActivity.findPreference("shareFacebook");
        tap(mActivity, "shareFacebook");

        assertTrue(box.isChecked());
        assertTrue(mCredentials.isFacebookShare());
        // The stored token is one the stand-in issued: its feed holds the one announcement.
        JSONArray feed = new JSONObject(http("GET", "https://graph.facebook.com/me/feed?access_token="
                + mCredentials.getFacebookAccessToken())).getJSONArray("data");
        // The feed for the stored token holds one entry, the fb_share_msg announcement.
        assertEquals(1, feed.length());
        assertEquals(mActivity.getString(R.string.fb_share_msg), feed.getJSONObject(0).getString("message"));

        tap(mActivity, "shareFacebook");
        assertFalse(mCredentials.isFacebookShare());
        // Turning the switch off clears the stored token as well as the share flag.
        assertNull(mCredentials.getFacebookAccessToken());
        Preferences reopened = Robolectric.buildActivity(Preferences.class).setup().get();
        // A freshly built screen shows the box off, so the off state is stored and not only shown
        // in the old view.
        assertFalse(((CheckBoxPreference) reopened.findPreference("shareFacebook")).isChecked());
    }

    @Test
    public void twitterSwitchSignsInWithOAuthAndOff() throws Exception {
        // Counts the statuses already received, so the checks below depend only on what this test
        // adds.
        final int before = received("api.twitter.com").length();
        tap(mActivity, "shareTwitter");
        // Sign-in completes only after the OAuth approval, which is why the approval comes before
        // waiting for the share flag.
        approveTwitter();
        waitFor(mCredentials::isTwitterShare);

        assertTrue(mCredentials.isValidTwitterSession());
        assertEquals("deepmemo_user", mCredentials.getTwitterAccount());
        // The announcement arrives after sign-in, so the test waits until the count grows.
        waitFor(() -> received("api.twitter.com").length() > before);
        JSONArray statuses = received("api.twitter.com");
        assertEquals(before + 1, statuses.length());
        assertEquals(mActivity.getString(R.string.twitter_share_msg) + " "
                + mActivity.getString(R.string.share_marketWebLink),
                statuses.getJSONObject(before).getString("text"));
        assertTrue(((CheckBoxPreference) Robolectric.buildActivity(Preferences.class).setup().get()
                .findPreference("shareTwitter")).isChecked());

        tap(mActivity, "shareTwitter");
        assertFalse(mCredentials.isTwitterShare());
        assertFalse(mCredentials.isValidTwitterSession());

        // signing in again does not announce the app a second time
        tap(mActivity, "shareTwitter");
        approveTwitter();
        waitFor(mCredentials::isTwitterShare);
        // The count is still before + 1, so signing in again posted nothing new.
        assertEquals(before + 1, received("api.twitter.com").length());
    }
}
