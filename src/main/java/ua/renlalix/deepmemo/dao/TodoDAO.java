package ua.renlalix.deepmemo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;

public class TodoDAO extends DaoHelper {
    public static final String TABLE_NAME = "todo";

    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SYNC = "sync";
    public static final String KEY_G_ID = "g_id";
    public static final String KEY_LAST_UPDATE = "last_update";

    public TodoDAO(Context ctx) {
        super(ctx);
    }

    public TodoDAO(SQLiteDatabase db) {
        super(db);
    }

    /**
     * An id of 0 or less is left out so SQLite assigns it.
     */
    private ContentValues setValuesFromTodo(Todo todo) {
        ContentValues values = new ContentValues();
        if (todo.getId() > 0)
            values.put(KEY_ID, todo.getId());

        values.put(KEY_NAME, todo.getName());
        values.put(KEY_SYNC, todo.isSynced() ? 1 : 0);
        values.put(KEY_G_ID, todo.getGtaskId());
        values.put(KEY_LAST_UPDATE, todo.getLastUpdate());
        return values;
    }

    /**
     * Returns null, not an empty list, for a null cursor or no rows. Each list gets its items.
     * A non-null cursor is always closed here.
     */
    private List<Todo> getTodoListFromCursor(Cursor c) {
        List<Todo> res = null;
        if (c == null) {
            res = null;
        } else {
            c.moveToFirst();
            if (c.getCount() > 0) {
                TodoItemDAO itemDAO = new TodoItemDAO(mDb);
                res = new ArrayList<Todo>(c.getCount());
                do {
                    Todo todo = new Todo();
                    todo.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                    todo.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                    todo.setSynced(c.getInt(c.getColumnIndex(KEY_SYNC)) != 0);
                    todo.setGtaskId(c.getString(c.getColumnIndex(KEY_G_ID)));
                    todo.setLastUpdate(c.getLong(c.getColumnIndex(KEY_LAST_UPDATE)));
                    List<TodoItem> items = itemDAO.fetchByTodoId(todo.getId());
                    if (items != null) {
                        todo.getItems().addAll(items);
                    }
                    res.add(todo);
                } while (c.moveToNext());
            }
            c.close();
        }

        return res;
    }

    /**
     * Every list with its items, most recently updated first; null when there are none.
     */
    public List<Todo> fetchAllWithItems() {
        Cursor c = mDb.query(TABLE_NAME, null, null, null, null, null, KEY_LAST_UPDATE + " " + DBHelper.ORDER_DESC);
        return getTodoListFromCursor(c);
    }

    /**
     * Null when there is no such list.
     */
    public Todo fetchByIdWithItems(long id) {
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        Cursor c = mDb.query(TABLE_NAME, null, where, whereArgs, null, null, null);
        List<Todo> list = getTodoListFromCursor(c);
        return list == null ? null : list.get(0);
    }

    /**
     * Stores the list row only and sets its new id on the todo.
     */
    public long insert(Todo todo) {
        long id = mDb.insert(TABLE_NAME, null, setValuesFromTodo(todo));
        todo.setId(id);
        return id;
    }

    /**
     * With items, each item is tied to the new list id and stored, getting its own id.
     */
    public long insert(Todo todo, boolean withItems) {
        long id = insert(todo);
        if (withItems) {
            TodoItemDAO itemDAO = new TodoItemDAO(mDb);
            for (TodoItem item : todo.getItems()) {
                item.setTodoId(id);
                itemDAO.insert(item);
            }
        }
        return id;
    }

    public void update(Todo todo) {
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(todo.getId())};
        mDb.update(TABLE_NAME, setValuesFromTodo(todo), where, whereArgs);
    }

    /**
     * With items, the stored items follow the list: rows of removed items are deleted, items
     * without an id are inserted and the others updated.
     */
    public void update(Todo todo, boolean withItems) {
        update(todo);
        if (withItems) {
            TodoItemDAO itemDAO = new TodoItemDAO(mDb);
            List<TodoItem> stored = new ArrayList<TodoItem>();
            for (TodoItem item : todo.getItems()) {
                if (item.getId() > 0)
                    stored.add(item);
            }
            itemDAO.deleteOthers(todo.getId(), stored);
            for (TodoItem item : todo.getItems()) {
                item.setTodoId(todo.getId());
                if (item.getId() > 0) {
                    itemDAO.update(item);
                } else {
                    itemDAO.insert(item);
                }
            }
        }
    }

    public void delete(Todo todo, boolean withItems) {
        if (withItems) {
            new TodoItemDAO(mDb).deleteOthers(todo.getId(), new ArrayList<TodoItem>());
        }
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(todo.getId())};
        mDb.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Writes only the sync column.
     */
    public void changeSync(Todo todo, boolean synced) {
        ContentValues values = new ContentValues();
        values.put(KEY_SYNC, synced ? 1 : 0);
        String where = KEY_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(todo.getId())};
        mDb.update(TABLE_NAME, values, where, whereArgs);
    }
}
