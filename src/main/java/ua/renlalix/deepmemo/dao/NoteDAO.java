package ua.renlalix.deepmemo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.util.DateTimeUtils;

public class NoteDAO extends DaoHelper {
    public static final String TABLE_NAME = "notes";

    public static final String KEY_ID = "_id";
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_TIME_CREATED = "time_created";
    public static final String KEY_TIME_MODIFIED = "time_modified";
    public static final String KEY_REMINDER_TIME = "reminder_time";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_PUBLIC = "public";
    public static final String KEY_SYNCED = "synced";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGTITUDE = "longtitude";
    public static final String KEY_ADDRESS = "address";

    /**
     * The note list drops its "more" footer when a page holds fewer rows than this.
     */
    public static final int PAGE_SIZE = 50;

    private static final String ORDER_NEWEST = KEY_TIME_CREATED + " " + DBHelper.ORDER_DESC + ", "
            + KEY_ID + " " + DBHelper.ORDER_DESC;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public NoteDAO(Context ctx) {
        super(ctx);
    }

    public NoteDAO(SQLiteDatabase db) {
        super(db);
    }

    /**
     * An id of 0 or less is left out so SQLite assigns it. A note without coordinates stores
     * NULL location columns.
     */
    private ContentValues setValuesFromNote(Note note) {
        ContentValues values = new ContentValues();
        if (note.getDbId() > 0)
            values.put(KEY_ID, note.getDbId());

        values.put(KEY_SERVER_ID, note.getServerId());
        values.put(KEY_TITLE, note.getTitle());
        values.put(KEY_TEXT, note.getText());
        values.put(KEY_TIME_CREATED, note.getCreationTime());
        values.put(KEY_TIME_MODIFIED, note.getEditionTime());
        values.put(KEY_REMINDER_TIME, note.getReminderTime());
        values.put(KEY_SOURCE, note.getSource());
        values.put(KEY_PUBLIC, note.isPublic() ? 1 : 0);
        values.put(KEY_SYNCED, note.isSynced() ? 1 : 0);

        Coordinates coordinates = note.getCoordinates();
        if (coordinates != null) {
            values.put(KEY_LATITUDE, coordinates.getLatitude());
            values.put(KEY_LONGTITUDE, coordinates.getLongtitude());
            values.put(KEY_ADDRESS, coordinates.getAddress());
        } else {
            values.putNull(KEY_LATITUDE);
            values.putNull(KEY_LONGTITUDE);
            values.putNull(KEY_ADDRESS);
        }
        return values;
    }

    /**
     * Coordinates are set, and flagged as changed, only when the row has a latitude.
     */
    private Note getNoteFromRow(Cursor c) {
        Note note = new Note(c.getLong(c.getColumnIndex(KEY_ID)));
        note.setServerId(c.getLong(c.getColumnIndex(KEY_SERVER_ID)));
        note.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
        note.setText(c.getString(c.getColumnIndex(KEY_TEXT)));
        note.setCreationTime(c.getLong(c.getColumnIndex(KEY_TIME_CREATED)));
        note.setEditionTime(c.getLong(c.getColumnIndex(KEY_TIME_MODIFIED)));
        note.setReminderTime(c.getLong(c.getColumnIndex(KEY_REMINDER_TIME)));
        note.setSource(c.getString(c.getColumnIndex(KEY_SOURCE)));
        note.setPublic(c.getInt(c.getColumnIndex(KEY_PUBLIC)) != 0);
        note.setSynced(c.getInt(c.getColumnIndex(KEY_SYNCED)) != 0);

        int latIndex = c.getColumnIndex(KEY_LATITUDE);
        if (!c.isNull(latIndex)) {
            note.setCoordinates(c.getDouble(latIndex),
                    c.getDouble(c.getColumnIndex(KEY_LONGTITUDE)),
                    c.getString(c.getColumnIndex(KEY_ADDRESS)));
        }
        return note;
    }

    /**
     * Returns null, not an empty list, for a null cursor or no rows. A non-null cursor is always
     * closed here.
     */
    private List<Note> getNoteListFromCursor(Cursor c) {
        List<Note> res = null;
        if (c == null) {
            res = null;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = new ArrayList<Note>(c.getCount());
                do {
                    res.add(getNoteFromRow(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        return res;
    }

    /**
     * Notes created in [from, to), newest first, skipping offset rows. A limit of -1 means all.
     */
    private List<Note> fetchCreatedBetween(long from, long to, int offset, int limit) {
        String sql = "select * from " + TABLE_NAME + " where " + KEY_TIME_CREATED + ">=? and "
                + KEY_TIME_CREATED + "<? order by " + ORDER_NEWEST + " limit ? offset ?";
        Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(from), String.valueOf(to),
                String.valueOf(limit), String.valueOf(offset)});
        return getNoteListFromCursor(c);
    }

    /**
     * Sets the id SQLite gives the row and returns the same note.
     */
    public Note insert(Note note) {
        long id = mDb.insert(TABLE_NAME, null, setValuesFromNote(note));
        note.setDbId(id);
        return note;
    }

    /**
     * Notes keep their ids, so link rows restored afterwards still point at them.
     */
    public void insertList(List<Note> notes) {
        for (Note note : notes) {
            insert(note);
        }
    }

    public void update(Note note) {
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(note.getDbId())};
        mDb.update(TABLE_NAME, setValuesFromNote(note), where, whereArgs);
    }

    /**
     * Removes the note and its attachment links. The attachment rows stay.
     */
    public void delete(Note note) {
        new NoteAttachmentJoinDAO(mDb).deleteAttachments(note);
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(note.getDbId())};
        mDb.delete(TABLE_NAME, where, whereArgs);
    }

    public List<Note> fetchAll() {
        Cursor c = mDb.query(TABLE_NAME, null, null, null, null, null, ORDER_NEWEST);
        return getNoteListFromCursor(c);
    }

    /**
     * A NULL synced column counts as unsynced.
     */
    public List<Note> fetchAllUnsynced() {
        String where = KEY_SYNCED + "=0 or " + KEY_SYNCED + " is null";
        Cursor c = mDb.query(TABLE_NAME, null, where, null, null, null, ORDER_NEWEST);
        return getNoteListFromCursor(c);
    }

    /**
     * One page of PAGE_SIZE notes, newest first, starting after offset notes.
     */
    public List<Note> fetchNewest(int offset) {
        String sql = "select * from " + TABLE_NAME + " order by " + ORDER_NEWEST + " limit ? offset ?";
        Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(PAGE_SIZE), String.valueOf(offset)});
        return getNoteListFromCursor(c);
    }

    /**
     * Like fetchNewest, limited to notes created on the given day.
     */
    public List<Note> fetchNewestByDate(Date day, int offset) {
        long from = DateTimeUtils.trunc(day).getTime();
        return fetchCreatedBetween(from, from + DAY_MILLIS, offset, PAGE_SIZE);
    }

    /**
     * Notes created from the day of from through the whole day of to, not paged.
     */
    public List<Note> fetchNewestByPeriod(Date from, Date to, int offset) {
        return fetchCreatedBetween(DateTimeUtils.trunc(from).getTime(), DateTimeUtils.trunc(to).getTime() + DAY_MILLIS, offset, -1);
    }

    /**
     * Notes whose title or text contains the text, limited to one day when day is not null.
     * Returns null when nothing matches.
     */
    public List<Note> search(String text, Date day) {
        String pattern = "%" + text + "%";
        String where = "(" + KEY_TITLE + " like ? or " + KEY_TEXT + " like ?)";
        String[] whereArgs;
        if (day != null) {
            long from = DateTimeUtils.trunc(day).getTime();
            where += " and " + KEY_TIME_CREATED + ">=? and " + KEY_TIME_CREATED + "<?";
            whereArgs = new String[]{pattern, pattern, String.valueOf(from),
                    String.valueOf(from + DAY_MILLIS)};
        } else {
            whereArgs = new String[]{pattern, pattern};
        }
        Cursor c = mDb.query(TABLE_NAME, null, where, whereArgs, null, null, ORDER_NEWEST);
        return getNoteListFromCursor(c);
    }
}
