/*
 * Tests the calendar's month grid and its per-day note list. The first test puts a note at noon on
 * day 10 of the current month and opens the calendar from the dashboard menu. It checks the title
 * and the cell labels, which show the day number, a newline and the note count in parentheses when
 * the day has notes. It then steps a month forward and back and opens the day list from the cell.
 * The second test checks that the day list, after being recreated, still searches only the day it
 * was opened for. Cells are found by their day item, not by a fixed position.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.renlalix.deepmemo.StandIns.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.ui.controller.CalendarAdapter;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    @Test
    public void monthShowsNoteDaysMovesAndOpensTheDay() throws Exception {
        Calendar day = Calendar.getInstance();
        // Day 10 exists in every month, and noon keeps the note well inside that day.
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 12);
        Note note = new Note("Dentist", "at noon");
        note.setCreationTime(day.getTimeInMillis());
        note.setEditionTime(day.getTimeInMillis());
        new NoteDAO(ctx).insert(note);

        // The calendar is reached through the dashboard menu entry with this label.
        Activity calendar = Dashboard.openMenu(R.string.listMenuItem_calendar);
        assertTrue(calendar instanceof CalendarActivity);
        final GridView grid = (GridView) calendar.findViewById(R.id.gridView);
        // Notes load in the background; waiting until the adapter holds them keeps the cell labels
        // from being read before the counts exist.
        waitFor(() -> ((CalendarAdapter) grid.getAdapter()).getNotes() != null);
        Button title = (Button) calendar.findViewById(R.id.btnTitle);
        // MMMMM yyyy gives the full month name followed by the year, formatted in the default
        // locale, as the title button shows it.
        SimpleDateFormat format = new SimpleDateFormat("MMMMM yyyy");
        assertEquals(format.format(day.getTime()), title.getText().toString());
        int pos = cellOf(grid, 10);
        TextView cell = (TextView) grid.getAdapter().getView(pos, null, grid);
        // Day 10 shows its one note as (1), while day 11 in the next cell has none and shows only
        // the number and a newline.
        assertEquals("10\n(1)", cell.getText().toString());
        assertEquals("11\n", ((TextView) grid.getAdapter().getView(pos + 1, null, grid)).getText().toString());

        // Next month has no notes, so day 10 there shows no count; Prev must then bring the title
        // back to this month.
        calendar.findViewById(R.id.btnNext).performClick();
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.MONTH, 1);
        assertEquals(format.format(next.getTime()), title.getText().toString());
        assertEquals("10\n", ((TextView) grid.getAdapter().getView(cellOf(grid, 10), null, grid))
                .getText().toString());
        calendar.findViewById(R.id.btnPrev).performClick();
        assertEquals(format.format(day.getTime()), title.getText().toString());

        // Clicking day 10's cell starts the day list, whose intent is replayed into
        // CalendarNotesActivity.
        grid.getAdapter().getView(cellOf(grid, 10), null, grid).performClick();
        Intent dayIntent = shadowOf(calendar).getNextStartedActivity();
        CalendarNotesActivity notes = Robolectric.buildActivity(CalendarNotesActivity.class, dayIntent)
                .setup().get();
        ListView list = (ListView) notes.findViewById(android.R.id.list);
        // The list adapter wraps a header, so the notes are read from the inner adapter.
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() > 0);
        assertEquals(1, rows.getCount());
        assertEquals("Dentist", ((Note) rows.getItem(0)).getTitle());
    }

    @Test
    public void dayListKeepsItsDayWhenRecreated() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        long now = System.currentTimeMillis();
        Note today = new Note("Dentist", "at noon");
        today.setCreationTime(now);
        new NoteDAO(ctx).insert(today);
        Note lastYear = new Note("Dentist", "a year ago");
        // 365 days earlier, so the same title falls on another day, and a search that lost its day
        // would find both notes.
        lastYear.setCreationTime(now - 365L * 24 * 60 * 60 * 1000);
        new NoteDAO(ctx).insert(lastYear);

        // The day is passed as epoch milliseconds under Date's class name.
        Intent dayIntent = new Intent(ctx, CalendarNotesActivity.class).putExtra(Date.class.getName(), now);
        ActivityController<CalendarNotesActivity> notes = Robolectric.buildActivity(CalendarNotesActivity.class, dayIntent)
                .setup();
        // After recreation the search must still be limited to the original day, so only today's
        // note matches.
        notes.recreate();
        ListView list = (ListView) notes.get().findViewById(android.R.id.list);
        ((EditText) list.findViewById(R.id.search_edit)).setText("Dentist");
        list.findViewById(R.id.search_start).performClick();
        ShadowLooper.idleMainLooper();

        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("at noon", ((Note) rows.getItem(0)).getText());
    }

    /**
     * Returns the first position whose item is the Integer day number, and fails the test if no
     * cell holds that day.
     */
    private static int cellOf(GridView grid, int dayOfMonth) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (Integer.valueOf(dayOfMonth).equals(grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no cell for day " + dayOfMonth);
    }
}
