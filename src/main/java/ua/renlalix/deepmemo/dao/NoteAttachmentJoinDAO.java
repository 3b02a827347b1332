package ua.renlalix.deepmemo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;

public class NoteAttachmentJoinDAO {

    public static final String TABLE_NAME = "notes_attachments";
    public static final String KEY_ATTACHMENT_ID = "attachment_id";
    public static final String KEY_NOTE_ID = "note_id";

    /**
     * Queried with distinct set, so duplicate note and attachment pairs are read once.
     */
    public final String[] MESSAGE_ATTACHMENT_FIELDS = {KEY_NOTE_ID, KEY_ATTACHMENT_ID};

    SQLiteDatabase mDb;

    public NoteAttachmentJoinDAO(Context context) {
        mDb = DBHelper.getDb(context);
    }

    public NoteAttachmentJoinDAO(SQLiteDatabase db) {
        mDb = db;
    }

    private ContentValues setValues(Note note, Attachment attachment) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NOTE_ID, note.getDbId());
        initialValues.put(KEY_ATTACHMENT_ID, attachment.getDbId());
        return initialValues;
    }

    /**
     * Writes one row per map entry, so each note restores at most one attachment.
     */
    public void insert(Map<Note, Attachment> list) {
        Set<Note> keys = list.keySet();
        for (Note n : keys) {
            insertAttachment(n, list.get(n));
        }
    }

    public long insertAttachment(Note note, Attachment attachment) {
        ContentValues args = setValues(note, attachment);
        return mDb.insert(TABLE_NAME, null, args);
    }

    public void insertAttachments(Note note, List<Attachment> attachments) {
        for (Attachment a : attachments) {
            insertAttachment(note, a);
        }
    }

    /**
     * True when at least one link row was removed.
     */
    public boolean deleteAttachment(Note note, Attachment attachment) {
        String where = KEY_NOTE_ID + "=? and " + KEY_ATTACHMENT_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(note.getDbId()), String.valueOf(attachment.getDbId())};
        return mDb.delete(TABLE_NAME, where, whereArgs) > 0;
    }

    /**
     * Removes every link of the note. The attachment rows stay.
     */
    public boolean deleteAttachments(Note note) {
        String where = KEY_NOTE_ID + "=" + String.valueOf(note.getDbId());
        return mDb.delete(TABLE_NAME, where, null) > 0;
    }

    /**
     * Returns null when the note has no links. Links whose attachment row is missing are skipped.
     */
    public List<Attachment> fetchAttachments(Note note) {

        List<Attachment> res = null;
        String where = KEY_NOTE_ID + "=" + String.valueOf(note.getDbId());
        Cursor c = mDb.query(true, TABLE_NAME, MESSAGE_ATTACHMENT_FIELDS, where, null, null, null, null, null);

        if (c == null) {
            res = null;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                AttachmentDAO attachmentDAO = new AttachmentDAO(mDb);
                res = new ArrayList<Attachment>(c.getCount());
                do {
                    long attachmentId = c.getLong(c.getColumnIndex(KEY_ATTACHMENT_ID));
                    Attachment attachment = attachmentDAO.fetch(attachmentId);
                    if (attachment != null) {
                        res.add(attachment);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return res;
    }

    /**
     * Each pair becomes a Note and an Attachment holding only their ids. Returns null when the
     * table is empty. Whether several links of one note survive depends on how Note defines
     * equality.
     */
    public Map<Note, Attachment> fetchAll() {
        Map<Note, Attachment> res = null;
        Cursor c = mDb.query(true, TABLE_NAME, MESSAGE_ATTACHMENT_FIELDS, null, null, null, null, null, null);

        if (c == null) {
            res = null;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = new HashMap<Note, Attachment>(c.getCount());
                do {
                    long attachmentId = c.getLong(c.getColumnIndex(KEY_ATTACHMENT_ID));
                    long noteId = c.getLong(c.getColumnIndex(KEY_NOTE_ID));
                    res.put(new Note(noteId), new Attachment(attachmentId));
                } while (c.moveToNext());
            }
            c.close();
        }

        return res;
    }


}
