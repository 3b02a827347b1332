package ua.renlalix.deepmemo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.MenuListItem;
import ua.renlalix.deepmemo.model.UserCredentials;

/** The app's start for the screen tests: LauncherActivity, the dashboard and its new-note menu. */
final class Dashboard {

    private Dashboard() {
    }

    /** LauncherActivity to the dashboard, then a tap on the row of the new-note menu with the given title. */
    static Activity openMenu(int titleId) {
        new UserCredentials(RuntimeEnvironment.getApplication()).setFirstLaunchFalse();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent toDashboard = shadowOf(launcher).getNextStartedActivity();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, toDashboard)
                .setup().get();
        ShadowLooper.idleMainLooper();
        NoteCreationList menu = (NoteCreationList) dashboard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager_pager + ":1");
        ListView list = menu.getListView();
        String title = dashboard.getString(titleId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(dashboard.getString(((MenuListItem) list.getAdapter()
                    .getItem(i)).getTitleId()))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the app's background work has delivered, or 5 s pass. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

}
