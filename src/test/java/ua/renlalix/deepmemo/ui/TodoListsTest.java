package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.renlalix.deepmemo.StandIns.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.TodoDAO;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;

@RunWith(RobolectricTestRunner.class)
public class TodoListsTest {
    /**
     * Application context shared by all the DAO calls; it works without an activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /**
     * Builds a list with one unchecked item per text, in the given order, and stores it; tests
     * read getId() from the returned object after the insert.
     */
    private Todo saveTodo(String name, String... items) {
        Todo todo = new Todo();
        todo.setName(name);
        for (String text : items) {
            todo.getItems().add(new TodoItem(todo, text, false));
        }
        new TodoDAO(ctx).insert(todo, true);
        return todo;
    }

    /** The todo lists screen from the dashboard, once its list has loaded the stored lists. */
    private static TodoListsActivity openLists(final int expectedRows) throws Exception {
        // The lists load asynchronously, so the helper returns only after the adapter count equals
        // expectedRows.
        Activity lists = Dashboard.openMenu(R.string.listMenuItem_todo);
        assertTrue(lists instanceof TodoListsActivity);
        final ListView list = ((TodoListsActivity) lists).getListView();
        waitFor(() -> list.getAdapter().getCount() == expectedRows);
        return (TodoListsActivity) lists;
    }

    /**
     * Asks the adapter for a new view at the position instead of reading a laid-out child, so rows
     * that are not on screen can be read too.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text))
                .getText().toString();
    }

    @Test
    public void createdListWithItemsShowsInTheLists() throws Exception {
        TodoListsActivity lists = openLists(0);
        // The header starts the editor for a new list and expects a result.
        lists.findViewById(R.id.header).performClick();

        ShadowActivity.IntentForResult edit = shadowOf(lists).getNextStartedActivityForResult();
        TodoEditorActivity editor = Robolectric.buildActivity(TodoEditorActivity.class, edit.intent)
                .setup().get();
        ((EditText) editor.findViewById(R.id.toolbarTitle)).setText("Shopping");
        // The first text field inside the list container is used as the entry row for new items.
        EditText footer = (EditText) editor.findViewById(R.id.list_container).findViewById(R.id.text);
        footer.setText("milk");
        // Enter commits "milk" as an item; "bread" is never followed by Enter, so the stored items
        // show that text still in the entry row is saved on finish too.
        footer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        footer.setText("bread");
        editor.finish();

        // Passing the editor's result code and intent back is what adds the row; the count is
        // checked at once, without waiting.
        shadowOf(lists).receiveResult(edit.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        assertEquals(1, lists.getListView().getAdapter().getCount());
        assertEquals("Shopping", rowText(lists.getListView(), 0));
        List<TodoItem> items = new TodoDAO(ctx).fetchAllWithItems().get(0).getItems();
        assertEquals(2, items.size());
        assertEquals("milk", items.get(0).getText());
        assertEquals("bread", items.get(1).getText());
    }

    @Test
    public void renamedListShowsItsNewName() throws Exception {
        saveTodo("Shopping", "milk");
        final TodoListsActivity lists = openLists(1);
        // Clicking row 0 opens that stored list in the editor for a result.
        lists.getListView().performItemClick(lists.getListView().getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(lists).getNextStartedActivityForResult();
        TodoEditorActivity editor = Robolectric.buildActivity(TodoEditorActivity.class, edit.intent)
                .setup().get();
        ((EditText) editor.findViewById(R.id.toolbarTitle)).setText("Market");
        editor.finish();

        shadowOf(lists).receiveResult(edit.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        // The new name may appear only after an asynchronous reload, so the test waits for it.
        waitFor(() -> "Market".equals(rowText(lists.getListView(), 0)));
    }

    @Test
    public void tickingAnItemStoresIt() throws Exception {
        Todo todo = saveTodo("Shopping", "milk", "bread");
        TodoListsActivity lists = openLists(1);
        ListView list = lists.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);

        ShadowActivity.IntentForResult edit = shadowOf(lists).getNextStartedActivityForResult();
        TodoEditorActivity editor = Robolectric.buildActivity(TodoEditorActivity.class, edit.intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        TodoList items = (TodoList) ((ViewGroup) editor.findViewById(R.id.list_container))
                .getChildAt(0);
        ((CheckBox) items.getChildAt(1).findViewById(R.id.checkBox)).performClick();
        editor.finish();

        List<TodoItem> stored = new TodoDAO(ctx).fetchByIdWithItems(todo.getId()).getItems();
        assertFalse(stored.get(0).isChecked());
        assertTrue(stored.get(1).isChecked());
    }

    /** Taps the only stored list on the lists screen; returns the editor's intent. */
    private static Intent editIntent() throws Exception {
        TodoListsActivity lists = openLists(1);
        lists.getListView().performItemClick(lists.getListView().getChildAt(0), 0, 0);
        return shadowOf(lists).getNextStartedActivityForResult().intent;
    }

    private static TodoList items(Activity editor) {
        ShadowLooper.idleMainLooper();
        return (TodoList) ((ViewGroup) editor.findViewById(R.id.list_container)).getChildAt(0);
    }

    @Test
    public void rowTextStillBeingEditedIsSaved() throws Exception {
        Todo todo = saveTodo("Shopping", "milk", "bread");
        TodoEditorActivity editor = Robolectric.buildActivity(TodoEditorActivity.class, editIntent())
                .setup().get();
        EditText row = (EditText) items(editor).getChildAt(0).findViewById(R.id.text);
        // The row keeps focus while its text changes; finishing must still save the focused row's
        // text.
        row.requestFocus();
        row.setText("oat milk");
        editor.finish();

        assertEquals("oat milk", new TodoDAO(ctx).fetchByIdWithItems(todo.getId()).getItems().get(0).getText());
    }

    @Test
    public void deleteOnAnEmptyRowOfAScrolledListFocusesTheRowAbove() throws Exception {
        // Forty items make the list longer than the screen, so it can be scrolled.
        String[] texts = new String[40];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "item " + i;
        }
        saveTodo("Long", texts);
        TodoEditorActivity editor = Robolectric.buildActivity(TodoEditorActivity.class, editIntent())
                .setup().get();
        TodoList list = items(editor);
        // After the scroll and a layout pass, a first visible position above 0 proves the list
        // really scrolled.
        list.setSelection(30);
        ShadowLooper.idleMainLooper();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        // Child 2 is the third visible row, at position first + 2; emptying it and pressing delete
        // removes it, so 40 items become 39 and focus moves to position first + 1. For example,
        // with first = 27, "item 29" is removed and "item 28" gets focus.
        EditText row = (EditText) list.getChildAt(2).findViewById(R.id.text);
        row.setText("");
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

        assertEquals(texts[first + 1], ((EditText) list.findFocus()).getText().toString());
        assertEquals(39, list.getTodo().getItems().size());
    }

    @Test
    public void typedTitleSurvivesTurningTheEditor() throws Exception {
        saveTodo("Shopping", "milk");
        ActivityController<TodoEditorActivity> editor =
                Robolectric.buildActivity(TodoEditorActivity.class, editIntent()).setup();
        ((EditText) editor.get().findViewById(R.id.toolbarTitle)).setText("Market");
        // recreate destroys and rebuilds the editor; the typed title was never saved, so it must
        // come back from the saved instance state.
        editor.recreate();

        assertEquals("Market", ((EditText) editor.get().findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void checkAllTicksEveryItem() throws Exception {
        Todo todo = saveTodo("Shopping", "milk", "bread");
        TodoListsActivity lists = openLists(1);
        // Index 0 of the context menu; every stored item must then be checked.
        chooseFromContextMenu(lists, 0, 0); // menu_checkall

        for (TodoItem item : new TodoDAO(ctx).fetchByIdWithItems(todo.getId()).getItems()) {
            assertTrue(item.isChecked());
        }
    }

    @Test
    public void deleteRemovesTheList() throws Exception {
        Todo todo = saveTodo("Shopping", "milk");
        TodoListsActivity lists = openLists(1);
        // Index 1 deletes the list: both the row and the stored list must be gone.
        chooseFromContextMenu(lists, 0, 1); // menu_delete

        assertEquals(0, lists.getListView().getAdapter().getCount());
        assertNull(new TodoDAO(ctx).fetchByIdWithItems(todo.getId()));
    }

    @Test
    public void reloadsAfterSyncsShowEachStoredListOnce() throws Exception {
        Todo todo = saveTodo("Shopping", "milk");
        final TodoListsActivity lists = openLists(1);
        // Ten sync broadcasts sent in a row must not add duplicate rows; the first idle starts the
        // reloads, the sleep gives background loads real time, and the second idle delivers their
        // results.
        for (int i = 0; i < 10; i++) {
            lists.sendBroadcast(new Intent("ua.renlalix.deepmemotodoSynced"));
        }
        ShadowLooper.idleMainLooper();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, lists.getListView().getCount());

        // After the stored list is deleted, one more broadcast must empty the screen, showing that
        // the broadcast does trigger a reload.
        new TodoDAO(ctx).delete(todo, true);
        lists.sendBroadcast(new Intent("ua.renlalix.deepmemotodoSynced"));
        waitFor(() -> lists.getListView().getCount() == 0);
    }

    @Test
    public void turnedListsScreenLeavesOneStatusBarListener() {
        // After the recreate, the first instance's receiver must be gone, so exactly one receiver
        // with the status-bar action is counted.
        Robolectric.buildActivity(TodoListsActivity.class).setup().recreate();
        int listeners = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("ua.renlalix.deepmemostatusBarUpdateTasks")) {
                listeners++;
            }
        }
        assertEquals(1, listeners);
    }

    /** Long-presses the row and taps the context menu's entry at index. */
    private static void chooseFromContextMenu(TodoListsActivity lists, int row, int index) {
        ListView list = lists.getListView();
        View rowView = list.getChildAt(row);
        // The menu shows up as the latest alert dialog; its item at the given index is clicked,
        // and the idle runs the work that the click posts.
        list.showContextMenuForChild(rowView);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }
}
