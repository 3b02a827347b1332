/*
 * Exercises the dashboard's archive page under Robolectric: the note list, deleting from the
 * context menu, drawing rows with attachments and places, and the search bar in row 0. Each test
 * starts with two notes, Work created 1000 ms ago and Shopping 2000 ms ago, so Work is listed
 * first. AsyncTasks run inline so that loads finish before the assertions. A search types into the
 * bar, clicks start and drains the main looper. The database helper is closed after each test.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ListFragment mArchive;

    @Before
    public void setUp() {
        // Running every AsyncTask on the calling thread makes loads and searches complete before
        // the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        saveNote("Shopping", "apples and pears", 2000);
        saveNote("Work", "call the plumber", 1000);

        // Page 2 of the dashboard is the archive list fragment.
        mArchive = Dashboard.page(Dashboard.start(), 2);
    }

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /**
     * createdAgo is in milliseconds before now, and a larger value means an older note, so a note
     * 2000 ms old lists below one 1000 ms old.
     */
    private Note saveNote(String title, String text, long createdAgo) {
        Note note = new Note(title, text);
        note.setCreationTime(System.currentTimeMillis() - createdAgo);
        return new NoteDAO(ctx).insert(note);
    }

    /** The archive's row for the note at this index, drawn into the given row as the list recycles it. */
    private View row(int index, View recycled) {
        // The dashboard is started again so that the archive loads notes saved after setUp.
        mArchive = Dashboard.page(Dashboard.start(), 2);
        ListView list = mArchive.getListView();
        // Row 0 is the search bar.
        return list.getAdapter().getView(index + 1, recycled, list);
    }

    private Note listed(int index) {
        // Index 0 here is the first note, because the list adapter holds only notes, while the
        // list view's row 0 is the search bar; this is why row() adds 1 and listed does not.
        return (Note) mArchive.getListAdapter().getItem(index);
    }

    private void search(String text) {
        View list = mArchive.getListView();
        ((EditText) list.findViewById(R.id.search_edit)).setText(text);
        list.findViewById(R.id.search_start).performClick();
        // Draining the main looper delivers the search's posted result before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteFromContextMenuRemovesNote() {
        ListView list = mArchive.getListView();
        // Row 0 is the search bar; row 1 the newest note, "Work".
        list.showContextMenuForChild(list.getChildAt(1));
        // The context menu appears as an alert dialog whose list items are MenuItems, and the loop
        // clicks the one whose id is delete.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == R.id.menu_note_delete) {
                shadowOf(menu).clickOnItem(i);
            }
        }

        // Both the visible list and the database must lose Work, leaving only Shopping.
        assertEquals(1, mArchive.getListAdapter().getCount());
        assertEquals("Shopping", listed(0).getTitle());
        assertEquals("Shopping", new NoteDAO(ctx).fetchNewest(0).get(0).getTitle());
        assertEquals(1, new NoteDAO(ctx).fetchNewest(0).size());
    }

    @Test
    public void noteWithAFileOfUnknownTypeAndAPictureFileIsListed() {
        // Created 0 ms ago, Scan is the newest note and therefore sits at index 0.
        Note note = saveNote("Scan", "from the printer", 0);
        // The file has a path but no type, and the picture has a type but no path; the row must
        // draw both.
        Attachment file = new Attachment();
        file.setFilePath("/sdcard/scan.xyz");
        file.setUri(Uri.parse("file:///sdcard/scan.xyz"));
        Attachment picture = new Attachment();
        picture.setType("image/png");
        picture.setUri(Uri.parse("file:///sdcard/scan.png"));
        new NoteAttachmentJoinDAO(ctx).insertAttachments(note,
                new AttachmentDAO(ctx).insert(Arrays.asList(file, picture)));

        View row = row(0, null);
        ViewGroup files = (ViewGroup) row.findViewById(R.id.noteAttachmentContainerV);
        // The untyped file is listed by its file name in the vertical container, and the picture
        // becomes the single child of the horizontal one.
        assertEquals("scan.xyz", ((TextView) files.getChildAt(0)).getText().toString());
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.noteAttachmentContainerH)).getChildCount());
    }

    @Test
    public void rowReusedForANoteWithoutAPlaceHidesThePlace() {
        // Trip is newest, so row 0 shows a place; drawing Work into that same view must hide the
        // place layout that Trip left visible.
        Note trip = saveNote("Trip", "by the sea", 0);
        trip.setCoordinates(46.48, 30.73, "Odesa");
        new NoteDAO(ctx).update(trip);

        // row(0, null) draws Trip into a new view, which is then passed back as the recycled view
        // for row 1, Work.
        View reused = row(1, row(0, null));
        assertEquals("Work", ((TextView) reused.findViewById(R.id.noteTitle)).getText().toString());
        assertEquals(View.GONE, reused.findViewById(R.id.noteGeoLayout).getVisibility());
    }

    @Test
    public void searchFindsNoteByWordOfItsText() {
        search("plumber");

        assertEquals(1, mArchive.getListAdapter().getCount());
        assertEquals("Work", listed(0).getTitle());
    }

    @Test
    public void searchAfterAClearedSearchListsOnlyItsHits() {
        // Twenty older notes whose text lacks "plumber" make the cleared search list many rows;
        // the final search must still list only Work, whatever the cleared search loaded.
        for (int i = 0; i < 20; i++) {
            saveNote("Note " + i, "text", 3000);
        }
        search("plumber");
        search("");
        search("plumber");

        assertEquals(1, mArchive.getListAdapter().getCount());
        assertEquals("Work", listed(0).getTitle());
    }

    @Test
    public void searchHitsStayAloneWhenTheScreenIsRecreated() {
        // Building the activity through a controller lets the test recreate it after searching.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        mArchive = Dashboard.page(dashboard.get(), 2);
        search("plumber");
        // Recreating tears down and rebuilds the activity, and the new archive must still show
        // only the search hit, not the full list.
        dashboard.recreate();
        ShadowLooper.idleMainLooper();

        // The page is looked up again on the recreated activity, because the earlier fragment
        // belonged to the destroyed one.
        mArchive = Dashboard.page(dashboard.get(), 2);
        assertEquals(1, mArchive.getListAdapter().getCount());
        assertEquals("Work", listed(0).getTitle());
    }

    @Test
    public void leavingDuringASearchClosesItsDialog() {
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        mArchive = Dashboard.page(dashboard.get(), 2);
        // From here on AsyncTasks are queued and never run, so the search stays in progress with
        // its dialog open.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        search("plumber");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Tearing the activity all the way down must dismiss the dialog captured above.
        dashboard.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertFalse(progress.isShowing());
    }

    @Test
    public void searchWithoutMatchTells() {
        search("zebra");

        assertEquals(0, mArchive.getListAdapter().getCount());
        // An empty result must also raise the no-data toast.
        assertEquals(ctx.getString(R.string.notification_search_noData), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearedSearchOnAnEmptyArchiveListsNothing() {
        // Deleting every note and then starting the dashboard again gives an archive with nothing
        // to list.
        for (Note note : new NoteDAO(ctx).fetchNewest(0)) {
            new NoteDAO(ctx).delete(note);
        }
        mArchive = Dashboard.page(Dashboard.start(), 2);
        // An empty query on an empty archive must leave zero rows rather than reload anything.
        search("");

        assertEquals(0, mArchive.getListAdapter().getCount());
    }
}
