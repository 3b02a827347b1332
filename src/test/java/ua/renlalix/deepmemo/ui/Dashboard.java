package ua.renlalix.deepmemo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.MenuListItem;
import ua.renlalix.deepmemo.model.UserCredentials;

/** The app's start for the screen tests: LauncherActivity, the dashboard, its pages and new-note menu. */
final class Dashboard {

    private Dashboard() {
    }

    /** LauncherActivity routes a returning user to the dashboard; returns it with its pages loaded. */
    static DashboardActivity start() {
        new UserCredentials(RuntimeEnvironment.getApplication()).setFirstLaunchFalse();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent toDashboard = shadowOf(launcher).getNextStartedActivity();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, toDashboard)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /** The dashboard's page at this position: 1 the new-note menu, 2 the archive. */
    static ListFragment page(DashboardActivity dashboard, int position) {
        return (ListFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager_pager + ":" + position);
    }

    /** The dashboard, then a tap on the row of the new-note menu with the given title. */
    static Activity openMenu(int titleId) {
        DashboardActivity dashboard = start();
        ListView list = page(dashboard, 1).getListView();
        String title = dashboard.getString(titleId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(dashboard.getString(((MenuListItem) list.getAdapter()
                    .getItem(i)).getTitleId()))) {
                list.performItemClick(null, i, i);
            }
        }
        return open(shadowOf(dashboard).getNextStartedActivity());
    }

    /** Starts the activity the intent names, as the system would. */
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
