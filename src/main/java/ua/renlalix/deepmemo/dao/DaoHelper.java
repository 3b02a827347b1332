package ua.renlalix.deepmemo.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base for DAOs that take either the shared database or a given one.
 */
abstract class DaoHelper {
    protected final SQLiteDatabase mDb;

    public DaoHelper(Context ctx) {
        mDb = DBHelper.getDb(ctx);
    }

    public DaoHelper(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * where must be a complete SQL query. Returns column 0 of the first row, or 0 when no row
     * comes back.
     */
    protected long getLongFromSelection(String where, String[] whereArgs) {
        long res = 0;
        Cursor c = mDb.rawQuery(where, whereArgs);

        if (c == null) {
            res = 0;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = c.getLong( 0 );
            }
            c.close();
        }

        return res;
    }

    protected long getLongFromSelection(String where) {
        return getLongFromSelection(where, null);
    }
}
