/*
 * Checks that opening the app's database over a version 39 file keeps its rows. Each test builds
 * the old schema directly with SQLiteDatabase at the path DBHelper uses, fills it and closes it.
 * It then calls DBHelper.getDb so the helper meets the older version, and reads the rows back
 * through the DAOs. DBHelper's connection is closed after each test so the next test's getDb opens
 * the database again.
 */
package ua.renlalix.deepmemo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;

@RunWith(RobolectricTestRunner.class)
public class DBHelperUpgradeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /** A version 39 database with its notes, attachments and links tables, still open. */
    private SQLiteDatabase oldDatabase() {
        // The databases folder is made first because openOrCreateDatabase creates the file but not
        // its parent folders.
        ctx.getDatabasePath("deepmemo.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("deepmemo.db"), null);
        // Schema as version 39 had it, names spelled as they were, longtitude included; the three
        // time columns are not null, so every insert into notes must give them.
        old.execSQL("create table notes (_id integer, server_id integer, title text, text text, "
                + "time_created long not null, time_modified long not null, reminder_time long not null, "
                + "source text, public integer, synced integer, latitude NUMERIC, longtitude NUMERIC, "
                + "address text, primary key (_id desc))");
        old.execSQL("create table attachments (_id integer primary key, type string, filepath text, "
                + "uri text, picasa_url text, url text)");
        old.execSQL("create table notes_attachments (attachment_id integer, note_id integer)");
        // This stored version is what getDb finds when it opens the file; without it a new SQLite
        // file reads as version 0.
        old.setVersion(39);
        return old;
    }

    @Test
    public void upgradeKeepsNotesAttachmentsAndLinks() {
        SQLiteDatabase old = oldDatabase();
        old.execSQL("insert into notes (_id, title, text, time_created, time_modified, reminder_time, synced) "
                + "values (7, 'Old', 'kept text', 1000, 2000, 0, 1)");
        old.execSQL("insert into attachments (_id, type, filepath, uri) values (3, 'image/png', '/a.png', 'file:///a.png')");
        old.execSQL("insert into attachments (_id, type, filepath, uri) values (4, 'audio/3gpp', '/b.3gp', 'file:///b.3gp')");
        // No column list is given, so the values follow the table's order: attachment_id first,
        // then note_id, linking both attachments to note 7.
        old.execSQL("insert into notes_attachments values (3, 7)");
        old.execSQL("insert into notes_attachments values (4, 7)");
        // Closed before getDb, so only DBHelper's connection has the file open during the upgrade.
        old.close();

        // Opening through DBHelper runs its upgrade from version 39; the result is not kept, and
        // the DAOs below are built from the context alone.
        DBHelper.getDb(ctx);

        List<Note> notes = new NoteDAO(ctx).fetchAll();
        assertEquals(1, notes.size());
        Note note = notes.get(0);
        // Id 7 must survive the upgrade, since the join rows refer to notes and attachments by
        // their old ids.
        assertEquals(7, note.getDbId());
        assertEquals("kept text", note.getText());
        List<Attachment> attachments = new NoteAttachmentJoinDAO(ctx).fetchAttachments(note);
        assertEquals(2, attachments.size());
        // Two rows both through the join and in the attachments table means no attachment was lost
        // or doubled.
        assertEquals(2, new AttachmentDAO(ctx).fetchAll().size());
        // The todo table exists only if the tables were recreated.
        assertNull(new TodoDAO(ctx).fetchAllWithItems());
    }

    @Test
    public void upgradeKeepsTodoListsAndTheirItems() {
        SQLiteDatabase old = oldDatabase();
        old.execSQL("create table todo (_id integer primary key, name string, note_id integer, sync integer, "
                + "g_id string, last_update long)");
        old.execSQL("create table todo_item (_id integer primary key, text string, checked integer, g_id string, "
                + "indx integer, todo_id long)");
        old.execSQL("insert into todo (_id, name, sync, last_update) values (5, 'Groceries', 1, 3000)");
        old.execSQL("insert into todo_item (_id, text, checked, indx, todo_id) values (9, 'milk', 1, 0, 5)");
        old.close();

        DBHelper.getDb(ctx);

        // Fetching by the old id 5 shows the list and its item both came across, with checked 1
        // read back as true.
        Todo todo = new TodoDAO(ctx).fetchByIdWithItems(5);
        assertEquals("Groceries", todo.getName());
        assertEquals("milk", todo.getItems().get(0).getText());
        assertTrue(todo.getItems().get(0).isChecked());
    }
}
