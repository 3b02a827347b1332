/*
 * Robolectric tests of writing notes: a plain text note saved from the dashboard's new-note menu,
 * an empty note, a to-do note and a reminder note. Tests that start from the menu tap a row of
 * page 1 and build NoteCreationActivity from the recorded request. Where needed, they pass its
 * result back to the dashboard by hand, and the stored notes are then read with NoteDAO.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Note;

@RunWith(RobolectricTestRunner.class)
public class NoteCreationTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so saves and reloads have finished
        // when the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /** Taps a row of the dashboard's new-note page and returns the request it starts. */
    private static ShadowActivity.IntentForResult tapNewNoteItem(DashboardActivity dashboard, int row) {
        ListView menu = Dashboard.page(dashboard, 1).getListView();
        // The click carries a row view the adapter builds for that position, unlike
        // Dashboard.openMenu, which passes null.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        return shadowOf(dashboard).getNextStartedActivityForResult();
    }

    @Test
    public void savedTextNoteReturnsToDashboardAndIsListedFirst() {
        Note older = new Note("Older", "written yesterday");
        // Dated 24 hours back, so the new note is the newer one and is expected at archive index
        // 0.
        older.setCreationTime(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        new NoteDAO(ctx).insert(older);

        DashboardActivity dashboard = Dashboard.start();
        ShadowActivity.IntentForResult request = tapNewNoteItem(dashboard, 0);
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, request.intent)
                .setup().get();
        ((EditText) creation.findViewById(R.id.noteText)).setText("Buy milk and bread");
        creation.findViewById(R.id.btnSaveNote).performClick();

        assertTrue(creation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creation).getResultCode());
        // Forwards the creation screen's result to the dashboard, then drains the looper so the
        // archive page has reloaded before it is read.
        shadowOf(dashboard).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(creation).getResultIntent());
        ShadowLooper.idleMainLooper();

        ListFragment archive = Dashboard.page(dashboard, 2);
        assertEquals(2, archive.getListAdapter().getCount());
        assertEquals("Buy milk and bread", ((Note) archive.getListAdapter().getItem(0)).getText());
        // Both notes must also be in the database: the older one inserted directly and the one
        // just saved.
        assertEquals(2, new NoteDAO(ctx).fetchNewest(0).size());
    }

    @Test
    public void emptyNoteSavesNothing() {
        DashboardActivity dashboard = Dashboard.start();
        ShadowActivity.IntentForResult request = tapNewNoteItem(dashboard, 0);
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, request.intent)
                .setup().get();
        creation.findViewById(R.id.btnSaveNote).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(creation).getResultCode());
        // Either a null or an empty result from fetchNewest counts as nothing saved.
        assertTrue(new NoteDAO(ctx).fetchNewest(0) == null || new NoteDAO(ctx).fetchNewest(0).isEmpty());
    }

    @Test
    public void todoNoteReturnsItsItems() {
        // The note type is chosen by this extra alone, with no dashboard involved.
        Intent intent = new Intent(ctx, NoteCreationActivity.class)
                .putExtra("noteType", "ua.renlalix.deepmemonoteTypeTodo");
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, intent).setup().get();
        ((EditText) creation.findViewById(R.id.notecreation_todo_container).findViewById(R.id.text)).setText("Milk");
        creation.findViewById(R.id.btnSaveNote).performClick();

        // The to-do note is read from the result intent rather than the database: one list whose
        // first item is "Milk".
        Note saved = shadowOf(creation).getResultIntent().getParcelableExtra(Note.class.getName());
        assertEquals(1, saved.getTodoList().size());
        assertEquals("Milk", saved.getTodoList().get(0).getItems().get(0).getText());
    }

    @Test
    public void reminderNoteStartsCalendarInsert() {
        DashboardActivity dashboard = Dashboard.start();
        // Row 5 of the new-note page is the reminder entry this test drives.
        ShadowActivity.IntentForResult request = tapNewNoteItem(dashboard, 5);
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, request.intent)
                .setup().get();

        // The reminder note opens the date picker at once; then the time is picked from its button.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2030, Calendar.MARCH, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        creation.findViewById(R.id.notecreation_calendar_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 7);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets both pickers' results reach the screen before the text is typed
        // and saved.
        ShadowLooper.idleMainLooper();

        ((EditText) creation.findViewById(R.id.noteText)).setText("Dentist");
        creation.findViewById(R.id.btnSaveNote).performClick();

        // Saving a reminder starts a calendar insert, sent as an ACTION_EDIT intent with the event
        // item type.
        Intent event = shadowOf(creation).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        // Only year, day of year, hour and minute are compared, so the seconds and milliseconds
        // that Calendar.getInstance keeps from the current time cannot break the check. A missing
        // beginTime would read as 0, the epoch start, and fail the year check.
        Calendar expected = Calendar.getInstance();
        expected.set(2030, Calendar.MARCH, 5, 9, 7);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
        assertEquals(2030, begin.get(Calendar.YEAR));
        assertEquals(9, begin.get(Calendar.HOUR_OF_DAY));
        assertEquals(7, begin.get(Calendar.MINUTE));
        assertEquals("Dentist", event.getStringExtra("title"));
    }
}
