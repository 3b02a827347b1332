/*
 * Checks the statistics screen's counts of notes by kind over different periods. saveNote
 * backdates each note and gives it at most one attachment of the given type. The test opens the
 * screen from the dashboard menu and changes the period spinner. After each change assertCounts
 * waits until the table is visible with the expected count column, since the table is filled after
 * the selection.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.renlalix.deepmemo.StandIns.waitFor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /** A note created daysAgo days back, with one attachment of the given type (none for null). */
    private void saveNote(int daysAgo, String attachmentType) {
        Calendar created = Calendar.getInstance();
        // Moves the date back by daysAgo days. For example, 20 lands twenty calendar days before
        // now, and 400 lands more than a year back.
        created.add(Calendar.DAY_OF_MONTH, -daysAgo);
        Note note = new Note("Note", "text");
        note.setCreationTime(created.getTimeInMillis());
        // The edit time is set to the creation time as well, so both place the note daysAgo days
        // back.
        note.setEditionTime(created.getTimeInMillis());
        new NoteDAO(ctx).insert(note);
        if (attachmentType != null) {
            Attachment attachment = new Attachment();
            attachment.setType(attachmentType);
            attachment.setFilePath("/sdcard/DCIM/file");
            // Each daysAgo used here (0, 2, 20, 400) gives a different uri, so every attachment is
            // distinct.
            attachment.setUri(Uri.parse("content://media/external/file/" + daysAgo));
            List<Attachment> attachments = new AttachmentDAO(ctx).insert(Arrays.asList(attachment));
            new NoteAttachmentJoinDAO(ctx).insertAttachments(note, attachments);
        }
    }

    @Test
    public void countsNotesOfEachKindForTheChosenPeriod() throws Exception {
        saveNote(0, "image/jpeg");
        saveNote(2, "audio/3gpp");
        saveNote(20, "video/mp4");
        saveNote(400, "paint");

        Activity statistic = Dashboard.openMenu(R.string.listMenuItem_statistic);
        assertTrue(statistic instanceof StatisticActivity);
        // Under the default period only the notes from 0 and 2 days back count. That gives text 2
        // (every note in the period), audio 1, video 0, photo 1 and drawables 0, while the 20- and
        // 400-day notes fall outside.
        TableLayout table = (TableLayout) statistic.findViewById(R.id.table);
        // text, audio, video, photo, drawables
        assertCounts(table, 2, 1, 0, 1, 0);

        ((Spinner) statistic.findViewById(R.id.spPeriod)).setSelection(1); // month
        // The month period adds the 20-day video note, giving 3 notes and video 1, while the
        // 400-day drawing is still outside.
        assertCounts(table, 3, 1, 1, 1, 0);

        ((Spinner) statistic.findViewById(R.id.spPeriod)).setSelection(4); // forever
        // Forever counts all four notes, including the 400-day drawing.
        assertCounts(table, 4, 1, 1, 1, 1);
    }

    /** Waits for the table of the last chosen period, then checks its count column. */
    private static void assertCounts(final TableLayout table, int... counts) throws Exception {
        // Arrays.toString gives "[2, 1, 0, 1, 0]", the same format as the List.toString from
        // countColumn, so the strings compare directly.
        final String expected = Arrays.toString(counts);
        waitFor(() -> table.getVisibility() == View.VISIBLE && expected.equals(countColumn(table)));
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(expected, countColumn(table));
    }

    private static String countColumn(TableLayout table) {
        List<String> counts = new ArrayList<String>();
        // Row 0 is skipped. Each later row's second cell is a ViewGroup whose first child holds
        // the count text.
        for (int i = 1; i < table.getChildCount(); i++) {
            ViewGroup countCell = (ViewGroup) ((ViewGroup) table.getChildAt(i)).getChildAt(1);
            counts.add(((TextView) countCell.getChildAt(0)).getText().toString());
        }
        return counts.toString();
    }
}
