/*
 * Robolectric tests of DashboardActivity: its three-page ViewPager, the page an intent action
 * selects, the help row of the new-note menu, and the options menu. Most tests build the activity
 * through the local open helper, and one goes through Dashboard.openMenu. Assertions read the
 * pager or the intents the activity's shadow recorded as started.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.viewpagerindicator.TitleProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.StandIns;
import ua.renlalix.deepmemo.dao.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Runs after every test, so the database DBHelper holds is closed rather than carried into the
     * next test.
     */
    @After
    public void closeDb() {
        DBHelper.closeDb();
    }

    /**
     * Builds the dashboard with the given intent action and drains the main looper, so work posted
     * during setup has run before the caller reads the pager.
     */
    private DashboardActivity open(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).setAction(action);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    @Test
    public void showsThreeTitledPagesAndOpensOnNewNote() {
        DashboardActivity dashboard = open(Intent.ACTION_MAIN);
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.viewpager_pager);

        TitleProvider titles = (TitleProvider) pager.getAdapter();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(dashboard.getString(R.string.wall_joy), titles.getTitle(0));
        assertEquals(dashboard.getString(R.string.dashboard_title_newNote), titles.getTitle(1));
        assertEquals(dashboard.getString(R.string.dashboard_title_archive), titles.getTitle(2));
        // Index 1 is the new-note page, so the dashboard opens on the middle one of the three
        // pages.
        assertEquals(1, pager.getCurrentItem());
        Fragment current = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        assertTrue(current instanceof NoteCreationList);
        assertTrue(current.isAdded() && current.getView() != null);
    }

    @Test
    public void openNotesActionShowsTheArchive() {
        DashboardActivity dashboard = open("openNotes");
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.viewpager_pager);

        // The "openNotes" action moves the pager to index 2, the archive, where ACTION_MAIN leaves
        // it at 1.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void featuresRowShowsThePageTheServerServes() throws Exception {
        Activity features = Dashboard.openMenu(R.string.listMenuItem_help);
        String url = shadowOf((WebView) features.findViewById(R.id.webview)).getLastLoadedUrl();

        // Fetches the URL the WebView last loaded through StandIns.http and expects the page body
        // to contain the new-note menu title.
        assertTrue(StandIns.http("GET", url).contains(features.getString(R.string.listMenuItem_newNote)));
    }

    @Test
    public void menuOpensPreferences() {
        DashboardActivity dashboard = open(Intent.ACTION_MAIN);

        // clickMenuItem must report the item as handled, and the intent started in response must
        // name Preferences.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.menu_preferences));
        assertEquals(Preferences.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
