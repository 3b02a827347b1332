/*
 * Robolectric tests that place a 4x1 home-screen widget, click one of its buttons and check which
 * activity that click opens and what the activity does first. Each call to tap creates a new
 * widget instance, so the checks in one test do not depend on an earlier widget's state. The
 * database is closed after every test.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.ui.controller.WidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Robolectric's application for the current test, used both to reach the widget manager and to
     * read the activities it records as started.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void closeDb() {
        DBHelper.closeDb();
    }

    /** Taps a button of a freshly placed widget and starts the activity its pending intent opens. */
    private Activity tap(int buttonId) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_4x1));
        widget.findViewById(buttonId).performClick();
        // Lets the work posted by the click run before the started intent is read.
        ShadowLooper.idleMainLooper();

        Activity activity = Dashboard.open(shadowOf(mApp).getNextStartedActivity());
        // Runs the new activity's posted work, so its toast and any intent it starts are in place
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void noteButtonsOpenNoteCreation() {
        Activity text = tap(R.id.widgetText);
        assertEquals(NoteCreationActivity.class, text.getClass());
        assertEquals(mApp.getString(R.string.notification_noteAutosave), ShadowToast.getTextOfLatestToast());

        // Set before the photo tap. The voice tap that follows runs with the storage state still
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity photo = tap(R.id.widgetPhoto);
        assertEquals(NoteCreationActivity.class, photo.getClass());
        // The note screen starts the camera capture intent itself, so that intent is recorded on
        // the note activity, not on the application.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photo).getNextStartedActivity().getAction());

        Activity voice = tap(R.id.widgetVoice);
        assertEquals(NoteCreationActivity.class, voice.getClass());
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, shadowOf(voice).getNextStartedActivity().getAction());
    }

    @Test
    public void notesButtonOpensTheArchive() {
        Activity dashboard = tap(R.id.widgetNotes);

        assertEquals(DashboardActivity.class, dashboard.getClass());
        // The archive is page 2 of the dashboard's pager.
        assertEquals(2, ((ViewPager) dashboard.findViewById(R.id.viewpager_pager)).getCurrentItem());
    }
}
