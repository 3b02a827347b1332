package ua.renlalix.deepmemo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;

@RunWith(RobolectricTestRunner.class)
public class TodoDAOTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    @Test
    public void todoListIsSavedCheckedTrimmedAndDeleted() {
        // Built as TodoList does: items of a list not stored yet, then indexed in order.
        Todo todo = new Todo();
        todo.setName("Trip");
        String[] texts = {"tickets", "passport", "camera"};
        for (int i = 0; i < texts.length; i++) {
            TodoItem item = new TodoItem(todo, texts[i], false);
            item.setIndex(i);
            todo.getItems().add(item);
        }
        TodoDAO dao = new TodoDAO(ctx);
        dao.insert(todo, true);

        Todo stored = dao.fetchByIdWithItems(todo.getId());
        assertEquals("Trip", stored.getName());
        assertEquals(3, stored.getItems().size());
        // Items come back in index order, so "passport", at index 1, is second.
        assertEquals("passport", stored.getItems().get(1).getText());

        TodoItem tickets = stored.getItems().get(0);
        tickets.setChecked(true);
        // changeCheck stores this item's checked flag; the later fetch shows it kept.
        new TodoItemDAO(ctx).changeCheck(tickets);

        stored.getItems().remove(2);
        // Removing the last item and updating the list drops its row, leaving two items with their
        // checked flags as stored.
        dao.update(stored, true);

        List<TodoItem> items = dao.fetchByIdWithItems(todo.getId()).getItems();
        assertEquals(2, items.size());
        assertTrue(items.get(0).isChecked());
        assertFalse(items.get(1).isChecked());

        dao.delete(stored, true);
        assertNull(dao.fetchAllWithItems());
        assertNull(new TodoItemDAO(ctx).fetchByTodoId(todo.getId()));
    }
}
