package ua.renlalix.deepmemo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

@RunWith(RobolectricTestRunner.class)
public class DBHelperUpgradeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    @Test
    public void upgradeKeepsNotesAttachmentsAndLinks() {
        ctx.getDatabasePath("deepmemo.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("deepmemo.db"), null);
        old.execSQL("create table notes (_id integer, server_id integer, title text, text text, "
                + "time_created long not null, time_modified long not null, reminder_time long not null, "
                + "source text, public integer, synced integer, latitude NUMERIC, longtitude NUMERIC, "
                + "address text, primary key (_id desc))");
        old.execSQL("create table attachments (_id integer primary key, type string, filepath text, "
                + "uri text, picasa_url text, url text)");
        old.execSQL("create table notes_attachments (attachment_id integer, note_id integer)");
        old.execSQL("insert into notes (_id, title, text, time_created, time_modified, reminder_time, synced) "
                + "values (7, 'Old', 'kept text', 1000, 2000, 0, 1)");
        old.execSQL("insert into attachments (_id, type, filepath, uri) values (3, 'image/png', '/a.png', 'file:///a.png')");
        old.execSQL("insert into attachments (_id, type, filepath, uri) values (4, 'audio/3gpp', '/b.3gp', 'file:///b.3gp')");
        old.execSQL("insert into notes_attachments values (3, 7)");
        old.execSQL("insert into notes_attachments values (4, 7)");
        old.setVersion(39);
        old.close();

        DBHelper.getDb(ctx);

        List<Note> notes = new NoteDAO(ctx).fetchAll();
        assertEquals(1, notes.size());
        Note note = notes.get(0);
        assertEquals(7, note.getDbId());
        assertEquals("kept text", note.getText());
        List<Attachment> attachments = new NoteAttachmentJoinDAO(ctx).fetchAttachments(note);
        assertEquals(2, attachments.size());
        assertEquals(2, new AttachmentDAO(ctx).fetchAll().size());
        // The todo table exists only if the tables were recreated.
        assertNull(new TodoDAO(ctx).fetchAllWithItems());
    }
}
