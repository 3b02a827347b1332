/*
 * Exercises NoteDAO with its attachment and join DAOs on a real database. Notes are stored as the
 * note screen does: note row, then attachment rows, then links. They are then read back by paging,
 * by search and by the unsynced query, and changed by update and delete. The assertions also fix
 * the DAOs' empty result: fetchAll, search and the join's fetchAll give null, not an empty list,
 * when nothing matches.
 */
package ua.renlalix.deepmemo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;

@RunWith(RobolectricTestRunner.class)
public class NoteDAOTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    private static Attachment attachment(String type, String path) {
        Attachment a = new Attachment();
        a.setType(type);
        a.setFilePath(path);
        a.setUri(Uri.parse("file://" + path));
        return a;
    }

    /**
     * Saves a new note the way NoteCreationActivity.saveNote does.
     */
    private Note saveNewNote(String title, String text, Coordinates coordinates, List<Attachment> attachments) {
        Note note = new Note();
        note.setTitle(title);
        note.setText(text);
        note.setEditionTimeToNow();
        note.setCreationTimeToNow();
        note.setCoordinates(coordinates);
        // The objects that insert returns are kept and passed on, so the links below are made from
        // what insert returned, not from the objects that went in.
        note = new NoteDAO(ctx).insert(note);
        attachments = new AttachmentDAO(ctx).insert(attachments);
        new NoteAttachmentJoinDAO(ctx).insertAttachments(note, attachments);
        note.setAttachments(attachments);
        return note;
    }

    @Test
    public void savedNoteComesBackFromFetchNewestAndSearch() {
        Coordinates place = new Coordinates();
        place.setLatitude(50.45);
        place.setLongtitude(30.52);
        place.setAddress("Kyiv");
        List<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(attachment("image/jpeg", "/sdcard/a.jpg"));
        attachments.add(attachment("audio/3gpp", "/sdcard/b.3gp"));
        Note saved = saveNewNote("Shopping", "buy milk and bread", place, attachments);

        NoteDAO dao = new NoteDAO(ctx);
        // Offset 0 is the first page; with one note saved it holds just that note.
        List<Note> newest = dao.fetchNewest(0);
        assertEquals(1, newest.size());
        Note loaded = newest.get(0);
        assertEquals(saved.getDbId(), loaded.getDbId());
        assertEquals("Shopping", loaded.getTitle());
        assertEquals("buy milk and bread", loaded.getText());
        assertEquals(saved.getCreationTime(), loaded.getCreationTime());
        assertEquals(50.45, loaded.getCoordinates().getLatitude(), 1e-9);
        assertEquals(30.52, loaded.getCoordinates().getLongtitude(), 1e-9);
        assertEquals("Kyiv", loaded.getCoordinates().getAddress());
        // Coordinates read back from the database report isChanged true.
        assertTrue(loaded.getCoordinates().isChanged());

        List<Attachment> loadedAttachments = new NoteAttachmentJoinDAO(ctx).fetchAttachments(loaded);
        assertEquals(2, loadedAttachments.size());
        // Attachments come back in the order they were linked: the jpeg first, the 3gpp second.
        assertEquals("/sdcard/a.jpg", loadedAttachments.get(0).getFilePath());
        assertEquals("audio/3gpp", loadedAttachments.get(1).getType());
        List<Attachment> byId = new ArrayList<Attachment>();
        // fetch looks attachments up by the ids of the objects in the list, so a bare Attachment
        // made from an id is enough.
        byId.add(new Attachment(loadedAttachments.get(1).getDbId()));
        assertEquals("audio/3gpp", new AttachmentDAO(ctx).fetch(byId).get(0).getType());

        List<Note> found = dao.search("milk", null);
        assertEquals(1, found.size());
        assertEquals(saved.getDbId(), found.get(0).getDbId());
        // A search with no hit gives null rather than an empty list.
        assertNull(dao.search("tractor", null));
    }

    @Test
    public void editedNoteIsUpdatedAndDeletedNoteIsGoneWithItsLinks() {
        List<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(attachment("image/png", "/sdcard/c.png"));
        Note note = saveNewNote("Draft", "first text", null, attachments);
        NoteDAO dao = new NoteDAO(ctx);

        note.setText("second text");
        dao.update(note);
        // update rewrites the same row: the newest note is still this one, now with the new text.
        assertEquals("second text", dao.fetchNewest(0).get(0).getText());

        dao.delete(note);
        // Deleting the only note empties both the notes table and the link table, which each
        // fetchAll reports as null.
        assertNull(dao.fetchAll());
        assertNull(new NoteAttachmentJoinDAO(ctx).fetchAll());
    }

    @Test
    public void fetchAllUnsyncedReturnsOnlyUnsyncedNotes() {
        NoteDAO dao = new NoteDAO(ctx);
        Note synced = saveNewNote("Sent", "already synced", null, new ArrayList<Attachment>());
        // The synced flag is set through update after insert, as saveNewNote has no way to pass
        // it.
        synced.setSynced(true);
        dao.update(synced);
        Note pending = saveNewNote("Pending", "not yet", null, new ArrayList<Attachment>());

        List<Note> unsynced = dao.fetchAllUnsynced();
        assertEquals(1, unsynced.size());
        assertEquals(pending.getDbId(), unsynced.get(0).getDbId());
        assertFalse(unsynced.get(0).isSynced());
        // A note saved without a place reads back with null coordinates.
        assertNull(unsynced.get(0).getCoordinates());
    }

    @Test
    public void fetchNewestPagesByFifty() {
        // 51 notes is one more than a page of 50, so the second page must hold exactly one.
        for (int i = 0; i < 51; i++) {
            saveNewNote("Note " + i, "text", null, new ArrayList<Attachment>());
        }
        NoteDAO dao = new NoteDAO(ctx);
        List<Note> first = dao.fetchNewest(0);
        assertEquals(50, first.size());
        List<Note> second = dao.fetchNewest(50);
        assertEquals(1, second.size());
        // Pages run newest first, so offset 50 holds only the oldest note, the first one saved.
        assertEquals("Note 0", second.get(0).getTitle());
    }
}
