package ua.renlalix.deepmemo.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;
import java.util.Map;

import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;

/**
 * State is static, so every DAO built from a Context shares one open database until closeDb.
 */
public class DBHelper {

    private static final String DB_NAME = "deepmemo.db";
    /**
     * Raising this runs onUpgrade on existing databases. That copies the rows out, recreates all
     * tables and reinserts them.
     */
    private static final int DB_VERSION = 40;

    private static DataBaseHelper mDbHelper;
    private static SQLiteDatabase mDb;

    private static final String TAG = "db";

    public static final String ORDER_ASC = "asc";
    public static final String ORDER_DESC = "desc";

    private DBHelper() {
    }

    /**
     * Opens lazily on first use and returns the same instance until closeDb.
     */
    public static SQLiteDatabase getDb(Context ctx) {
        if (mDb != null) {
            return mDb;
        } else {
            return openDb(ctx);
        }
    }

    private static SQLiteDatabase openDb(Context ctx) throws SQLException {
        if (mDbHelper == null)
            mDbHelper = new DataBaseHelper(ctx);
        mDb = mDbHelper.getWritableDatabase();
        return mDb;
    }

    /**
     * Nulls both fields so the next getDb builds a new helper and reopens.
     */
    public static void closeDb() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    public static void clearDb(Context ctx) {
        // open the database first so that the helper exists
        SQLiteDatabase db = getDb(ctx);
        // onDrop recreates every table empty. Closing afterwards makes the next caller open a
        // fresh connection.
        mDbHelper.onDrop(db);
        closeDb();
    }

    private static class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table notes (" +
                    "_id integer , " +
                    "server_id integer , " +
                    "title text, " +
                    "text text, " +
                    "time_created long not null, " +
                    "time_modified long not null, " +
                    "reminder_time long not null, " +
                    "source text , " +
                    "public integer, " +
                    "synced integer, " +
                    "latitude NUMERIC, " +
                    "longtitude NUMERIC, " +
                    "address text, " +
                    "primary key (_id desc))");
            // Six columns. AttachmentDAO reads picasa_url only when a row has more than five, so
            // the order here is free.
            db.execSQL("create table " + AttachmentDAO.TABLE_NAME + " (" +
                    AttachmentDAO.KEY_ID + " integer primary key, " +
                    AttachmentDAO.KEY_TYPE + " string, " +
                    AttachmentDAO.KEY_FILEPATH + " text, " +
                    AttachmentDAO.KEY_URI + " text, " +
                    AttachmentDAO.KEY_PICASA_URL + " text, " +
                    AttachmentDAO.KEY_URL + " text) ");
            db.execSQL("create table " + NoteAttachmentJoinDAO.TABLE_NAME + " (" +
                    NoteAttachmentJoinDAO.KEY_ATTACHMENT_ID + " integer, " +
                    NoteAttachmentJoinDAO.KEY_NOTE_ID + " integer, " +
                    "FOREIGN KEY (" + NoteAttachmentJoinDAO.KEY_ATTACHMENT_ID + ") REFERENCES " + AttachmentDAO.TABLE_NAME + " (" + AttachmentDAO.KEY_ID + ") " +
                    "FOREIGN KEY (" + NoteAttachmentJoinDAO.KEY_NOTE_ID + ") REFERENCES notes (_id))");

            db.execSQL("create table todo (" +
                    "_id integer primary key, " +
                    "name string, " +
                    "note_id integer, " +
                    "sync integer," +
                    "g_id string," +
                    "last_update long, " +
                    "FOREIGN KEY (note_id) REFERENCES notes (_id))");

            db.execSQL("create table todo_item (" +
                    "_id integer primary key, " +
                    "text string, " +
                    "checked integer, " +
                    "g_id string, " +
                    "indx integer, " +
                    "todo_id  long, " +
                    "FOREIGN KEY (todo_id) REFERENCES todo (_id)) ");

            // Speeds up update and delete in AttachmentDAO, which match rows by uri.
            db.execSQL("create index uri_index on " + AttachmentDAO.TABLE_NAME + "(" + AttachmentDAO.KEY_URI + ")");
            db.execSQL("create index url_index on " + AttachmentDAO.TABLE_NAME + "(" + AttachmentDAO.KEY_URL + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            NoteDAO noteDAO = new NoteDAO(db);
            AttachmentDAO attachmentDAO = new AttachmentDAO(db);
            NoteAttachmentJoinDAO attachmentJoinDAO = new NoteAttachmentJoinDAO(db);
            List<Note> n = noteDAO.fetchAll();
            List<Attachment> a = attachmentDAO.fetchAll();
            Map<Note, Attachment> j = attachmentJoinDAO.fetchAll();
            TodoDAO todoDAO = new TodoDAO(db);
            List<Todo> t = null;
            try {
                t = todoDAO.fetchAllWithItems();
            } catch (SQLException e) {
                // a version before the todo tables
            }
            onDrop(db);
            if (t != null) {
                for (Todo todo : t) {
                    todoDAO.insert(todo, true);
                }
            }

            if (n != null) {
                noteDAO.insertList(n);
                if (a != null) {
                    attachmentDAO.insert(a);
                    if (j != null) {
                        attachmentJoinDAO.insert(j);
                    }
                }
            }
        }

        /**
         * Drops all five tables and recreates them. clearDb uses this too.
         */
        public void onDrop(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS " + AttachmentDAO.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NoteAttachmentJoinDAO.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS todo");
            db.execSQL("DROP TABLE IF EXISTS todo_item");
            onCreate(db);
        }
    }

}
