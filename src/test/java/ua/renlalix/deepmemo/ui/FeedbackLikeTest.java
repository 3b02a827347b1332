/*
 * One test: after StandIns.newProcess, the dashboard's feedback like button is clicked. The
 * records the test server keeps under graph.facebook.com are then read back to check the posted
 * message and link, and the confirmation toast is checked too.
 */
package ua.renlalix.deepmemo.ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.deepmemo.R;

import static org.junit.Assert.assertEquals;
import static ua.renlalix.deepmemo.StandIns.newProcess;
import static ua.renlalix.deepmemo.StandIns.received;

/**
 * The dashboard's feedback page: its like posts the app's recommendation to the stand-in
 * server's graph.facebook.com (run with stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackLikeTest {

    @Test
    public void likePostsTheRecommendationToTheFacebookFeed() throws Exception {
        newProcess();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Counting records before the click lets the check find exactly one new post, at index
        // before, whatever earlier runs left there.
        int before = received("graph.facebook.com").length();

        activity.findViewById(R.id.feedback_like).performClick();

        JSONArray posts = received("graph.facebook.com");
        assertEquals(before + 1, posts.length());
        JSONObject post = posts.getJSONObject(before);
        assertEquals(activity.getString(R.string.rec_deepmemo), post.getString("message"));
        assertEquals("https://market.android.com/details?id=ua.renlalix.deepmemo", post.getString("link"));
        assertEquals(activity.getString(R.string.notification_facebookLikeSent), ShadowToast.getTextOfLatestToast());
    }
}
