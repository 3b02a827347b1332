package ua.renlalix.deepmemo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.model.TodoItem;

public class TodoItemDAO extends DaoHelper {
    public static final String TABLE_NAME = "todo_item";

    public static final String KEY_ID = "_id";
    public static final String KEY_TEXT = "text";
    public static final String KEY_CHECKED = "checked";
    public static final String KEY_G_ID = "g_id";
    /**
     * Position of the item within its list; fetchByTodoId sorts on it in ascending order.
     */
    public static final String KEY_INDEX = "indx";
    /**
     * Id of the owning list; fetchByTodoId and deleteOthers select rows by this column.
     */
    public static final String KEY_TODO_ID = "todo_id";

    public TodoItemDAO(Context ctx) {
        super(ctx);
    }

    public TodoItemDAO(SQLiteDatabase db) {
        super(db);
    }

    /**
     * An id of 0 or less is left out so SQLite assigns it.
     */
    private ContentValues setValuesFromItem(TodoItem item) {
        ContentValues values = new ContentValues();
        if (item.getId() > 0)
            values.put(KEY_ID, item.getId());

        values.put(KEY_TEXT, item.getText());
        // Stored as 1 or 0; reading treats any nonzero value as checked.
        values.put(KEY_CHECKED, item.isChecked() ? 1 : 0);
        values.put(KEY_G_ID, item.getGitemId());
        values.put(KEY_INDEX, item.getIndex());
        values.put(KEY_TODO_ID, item.getTodoId());
        return values;
    }

    /**
     * Returns null, not an empty list, for a null cursor or no rows. A non-null cursor is always
     * closed here.
     */
    private List<TodoItem> getItemListFromCursor(Cursor c) {
        List<TodoItem> res = null;
        if (c == null) {
            res = null;
        } else {
            // The do-while below relies on the cursor already sitting on the first row, which the
            // count check guarantees exists.
            c.moveToFirst();
            if (c.getCount() > 0) {
                res = new ArrayList<TodoItem>(c.getCount());
                do {
                    TodoItem item = new TodoItem();
                    item.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                    item.setText(c.getString(c.getColumnIndex(KEY_TEXT)));
                    item.setChecked(c.getInt(c.getColumnIndex(KEY_CHECKED)) != 0);
                    item.setGitemId(c.getString(c.getColumnIndex(KEY_G_ID)));
                    item.setIndex(c.getInt(c.getColumnIndex(KEY_INDEX)));
                    item.setTodoId(c.getLong(c.getColumnIndex(KEY_TODO_ID)));
                    res.add(item);
                } while (c.moveToNext());
            }
            c.close();
        }

        return res;
    }

    /**
     * Sets the id SQLite gives the row and returns it.
     */
    public long insert(TodoItem item) {
        long id = mDb.insert(TABLE_NAME, null, setValuesFromItem(item));
        // SQLiteDatabase.insert returns -1 when the row can't be inserted, and that value is then
        // set as the item's id.
        item.setId(id);
        return id;
    }

    public void update(TodoItem item) {
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(item.getId())};
        // Matches by id only, so an item that was never inserted changes no row.
        mDb.update(TABLE_NAME, setValuesFromItem(item), where, whereArgs);
    }

    public void delete(TodoItem item) {
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(item.getId())};
        mDb.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Writes only the checked column.
     */
    public void changeCheck(TodoItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_CHECKED, item.isChecked() ? 1 : 0);
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(item.getId())};
        mDb.update(TABLE_NAME, values, where, whereArgs);
    }

    /**
     * The list's items in index order, or null when it has none.
     */
    public List<TodoItem> fetchByTodoId(long todoId) {
        String where = KEY_TODO_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(todoId)};
        Cursor c = mDb.query(TABLE_NAME, null, where, whereArgs, null, null, KEY_INDEX + " " + DBHelper.ORDER_ASC);
        return getItemListFromCursor(c);
    }

    /**
     * Deletes the list's rows whose ids are not among the given items.
     */
    public void deleteOthers(long todoId, List<TodoItem> keep) {
        StringBuilder where = new StringBuilder(KEY_TODO_ID + "=?");
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(String.valueOf(todoId));
        if (!keep.isEmpty()) {
            where.append(" and " + KEY_ID + " not in (");
            for (int i = 0; i < keep.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
                whereArgs.add(String.valueOf(keep.get(i).getId()));
            }
            where.append(")");
        }
        mDb.delete(TABLE_NAME, where.toString(), whereArgs.toArray(new String[whereArgs.size()]));
    }
}
