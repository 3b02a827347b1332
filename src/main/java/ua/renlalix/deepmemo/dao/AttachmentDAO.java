package ua.renlalix.deepmemo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.model.Attachment;

public class AttachmentDAO {
    public static final String TABLE_NAME = "attachments";

    public static final String KEY_ID = "_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FILEPATH = "filepath";
    public static final String KEY_URI = "uri";
    public static final String KEY_URL = "url";
    public static final String KEY_PICASA_URL = "picasa_url";

    /**
     * Shared with DBHelper when built from a Context, so closeDb leaves this reference closed.
     */
    SQLiteDatabase mDb;

    public AttachmentDAO(Context context) {
        mDb = DBHelper.getDb(context);
    }

    public AttachmentDAO(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * An id of 0 or less is left out so SQLite assigns the integer primary key. getUri must not be
     * null here.
     */
    private ContentValues setValuesFromAttachment(Attachment attachment) {
        ContentValues initialValues = new ContentValues();
        if (attachment.getDbId() > 0)
            initialValues.put(KEY_ID, attachment.getDbId());

        initialValues.put(KEY_TYPE, attachment.getType());
        initialValues.put(KEY_FILEPATH, attachment.getFilePath());
        initialValues.put(KEY_URI, attachment.getUri().toString());
        initialValues.put(KEY_URL, attachment.getUrl());
        initialValues.put(KEY_PICASA_URL, attachment.getPicasaUrl());
        return initialValues;
    }

    /**
     * Returns null, not an empty list, for a null cursor or no rows. A non-null cursor is always
     * closed here.
     */
    private List<Attachment> getAttachmentListFromCursor(Cursor c) {
        List<Attachment> res = null;
        if (c == null) {
            res = null;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = new ArrayList<Attachment>(c.getCount());
                do {
                    Attachment a = new Attachment();
                    a.setDbId(c.getLong(c.getColumnIndex(KEY_ID)));
                    a.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                    a.setFilePath(c.getString(c.getColumnIndex(KEY_FILEPATH)));
                    a.setUri(Uri.parse(c.getString(c.getColumnIndex(KEY_URI))));
                    a.setUrl(c.getString(c.getColumnIndex(KEY_URL)));
                    // picasa_url is read only when the row has more than five columns, so rows
                    // without that column still load.
                    if (c.getColumnCount() > 5)
                        a.setPicasaUrl(c.getString(c.getColumnIndex(KEY_PICASA_URL)));
                    res.add(a);
                } while (c.moveToNext());
            }
            c.close();
        }

        return res;
    }

    /**
     * Reads only the first row and gives null when there is none.
     */
    private Attachment getAttachmentFromCursor(Cursor c) {
        Attachment res = null;
        if (c == null) {
            res = null;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = new Attachment();
                res.setDbId(c.getLong(c.getColumnIndex(KEY_ID)));
                res.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                res.setFilePath(c.getString(c.getColumnIndex(KEY_FILEPATH)));
                res.setUri(Uri.parse(c.getString(c.getColumnIndex(KEY_URI))));
                res.setUrl(c.getString(c.getColumnIndex(KEY_URL)));
                if (c.getColumnCount() > 5)
                    res.setPicasaUrl(c.getString(c.getColumnIndex(KEY_PICASA_URL)));
            }
            c.close();
        }

        return res;
    }

    public long insert(Attachment attachment) {
        ContentValues args = setValuesFromAttachment(attachment);
        return mDb.insert(TABLE_NAME, null, args);
    }

    /**
     * Ids returned by insert are copied back only to attachments whose id was 0. A failed insert
     * returns -1.
     */
    public List<Attachment> insert(List<Attachment> list) {
        for (Attachment a : list) {
            long idx = insert(a);
            if (a.getDbId() == 0) {
                a.setDbId(idx);
            }
        }

        return list;
    }

    /**
     * Rows are matched by uri, not id, and only url changes. Every row with that uri is updated.
     */
    public void update(Attachment attachment) {
        String where = KEY_URI + "=?";
        String[] whereArgs = new String[]{attachment.getUri().toString()};
        ContentValues args = new ContentValues();
        args.put(KEY_URL, attachment.getUrl());
        mDb.update(TABLE_NAME, args, where, whereArgs);
    }

    /**
     * Removes every row that shares this uri.
     */
    public void delete(Attachment attachment) {
        String where = KEY_URI + "=?";
        String[] whereArgs = new String[]{attachment.getUri().toString()};
        mDb.delete(TABLE_NAME, where, whereArgs);
    }

    public void delete(List<Attachment> list) {
        for (Attachment a : list) {
            delete(a);
        }
    }

    public Attachment fetch(Attachment attachment) {
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(attachment.getDbId())};
        Cursor c = mDb.query(TABLE_NAME, null, where, whereArgs, null, null, null);
        return getAttachmentFromCursor(c);
    }

    public List<Attachment> fetch(List<Attachment> attachments) {
        if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                attachments.set(i, fetch(attachments.get(i)));
            }
        }
        return attachments;
    }


    /**
     * Builds an Attachment carrying only the id to look up.
     */
    public Attachment fetch(long id) {
        return fetch(new Attachment(id));
    }

    public List<Attachment> fetchAll() {
        Cursor c = mDb.query(TABLE_NAME, null, null, null, null, null, null);
        return getAttachmentListFromCursor(c);
    }
}
