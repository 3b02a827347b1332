package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.StandIns;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.TodoDAO;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;
import ua.renlalix.deepmemo.model.UserCredentials;

/**
 * Todo lists synced with Google Tasks (the stand-in at www.googleapis.com/tasks/v1) from
 * TodoListsActivity, after the preferences' Google Tasks switch took the account's token.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoSyncTest {

    /**
     * The token type that tokens are stored under for the account.
     */
    private static final String TASKS = "Manage your tasks";

    private TodoListsActivity mLists;
    private long mGroceriesId;
    private String mRemoteId;
    private Account mAccount;
    /**
     * Counts issued tokens; it starts at 1 to match the token registered with the account, so the
     * first renewal issues "tasks-token-2", the next "tasks-token-3".
     */
    private int mTokens = 1;

    @After
    public void closeDb() {
        DBHelper.closeDb();
    }

    /**
     * Each sync first invalidates the stored token; a device's authenticator then issues a new
     * one, which the host's account manager is given here.
     */
    private void renewToken() {
        AccountManager.get(mLists).setAuthToken(mAccount, TASKS, "tasks-token-" + ++mTokens);
    }

    /**
     * Seeds the server directly, outside the app, always with the first token, and returns the
     * parsed response body.
     */
    private static JSONObject tasksApi(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com/tasks/v1" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "OAuth tasks-token-1");
        connection.setRequestProperty("Content-Type", "application/json");
        // Needed because every call here writes a JSON body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Remote lists as "title: task(status), ..." lines. */
    private static List<String> remote() throws Exception {
        List<String> lines = new ArrayList<String>();
        // Reads the server's whole state; for example, a list "Remote" with one open task becomes
        // "Remote: Remote item(needsAction)".
        JSONArray lists = new JSONArray(StandIns.http("GET", "https://www.googleapis.com/stub/tasks"));
        for (int i = 0; i < lists.length(); i++) {
            StringBuilder line = new StringBuilder(lists.getJSONObject(i).getString("title") + ":");
            JSONArray tasks = lists.getJSONObject(i).getJSONArray("tasks");
            for (int j = 0; j < tasks.length(); j++) {
                line.append(" ").append(tasks.getJSONObject(j).getString("title"))
                        .append("(").append(tasks.getJSONObject(j).getString("status")).append(")");
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** A remote list and a local one; the Tasks switch on; one "sync" from the lists screen. */
    @Before
    public void syncOnce() throws Exception {
        StandIns.http("POST", "https://www.googleapis.com/stub/reset");
        mRemoteId = tasksApi("POST", "/users/@me/lists", "{\"title\":\"Remote\"}").getString("id");
        tasksApi("POST", "/lists/" + mRemoteId + "/tasks", "{\"title\":\"Remote item\",\"status\":\"needsAction\"}");
        Todo groceries = new Todo();
        groceries.setName("Groceries");
        // The list is stamped now, and the sleep puts more than a second between that stamp and
        // the sync that follows.
        groceries.setLastUpdate(System.currentTimeMillis());
        groceries.getItems().add(new TodoItem(groceries, "milk", false));
        groceries.getItems().add(new TodoItem(groceries, "bread", false));
        // insert returns the new row id, kept so the tests can fetch this list again.
        mGroceriesId = new TodoDAO(RuntimeEnvironment.getApplication()).insert(groceries, true);
        Thread.sleep(1100);

        mLists = Robolectric.buildActivity(TodoListsActivity.class).setup().get();
        mAccount = StandIns.googleAccount(TASKS, "tasks-token-1");
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        // Tapping the switch makes the app take the account's token; the wait lasts until the
        // credentials report sharing on, and then the stored token is checked.
        StandIns.tap(preferences, "googleTasks");
        final UserCredentials credentials = new UserCredentials(preferences);
        StandIns.waitFor(() -> credentials.isGoogleTasksShare());
        assertEquals("tasks-token-1", credentials.getGoogleTasksToken());
        // Renewed before syncing because the sync first invalidates the current token.
        renewToken();
        shadowOf(mLists).clickMenuItem(R.id.menu_sync);
        StandIns.runSyncService();
    }

    @Test
    public void syncSendsLocalListsAndBringsRemoteOnesIn() throws Exception {
        // After the first sync the server holds both lists, the remote one first, and each with
        // its tasks open.
        assertEquals("[Remote: Remote item(needsAction), Groceries: milk(needsAction) bread(needsAction)]", remote().toString());
        List<String> local = new ArrayList<String>();
        for (Todo todo : new TodoDAO(mLists).fetchAllWithItems()) {
            local.add(todo.getName() + ":" + todo.getItems().size());
        }
        // The local order is not fixed, so each list is looked up by name and item count.
        assertTrue(local.toString(), local.contains("Remote:1") && local.contains("Groceries:2"));
    }

    @Test
    public void tickedItemCheckAllAndDeletedListAreSent() throws Exception {
        TodoDAO dao = new TodoDAO(mLists);
        Thread.sleep(1100);
        // The header click only yields a request intent; no editor is built, and that intent is
        // later answered with the updated list as the result.
        mLists.findViewById(R.id.header).performClick();
        Intent editor = shadowOf(mLists).getNextStartedActivity();
        Todo groceries = dao.fetchByIdWithItems(mGroceriesId);
        groceries.getItems().get(0).setChecked(true);
        // The stamp is rounded down to whole seconds, for example 12345 ms becomes 12000, and the
        // sleep above keeps it past the previous sync's second.
        groceries.setLastUpdate(System.currentTimeMillis() / 1000 * 1000);
        dao.update(groceries, true);
        renewToken();
        // The result reaches the lists screen as if the editor had returned the list, and the next
        // sync sends the ticked item.
        shadowOf(mLists).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra(Todo.class.getName(), groceries));
        StandIns.runSyncService();
        assertTrue(remote().toString(), remote().contains("Groceries: milk(completed) bread(needsAction)"));

        Thread.sleep(1100);
        // Context-menu index 0 checks every item, so both tasks become completed; index 1 below
        // deletes the list, which leaves only the remote one on the server.
        contextMenu("Groceries", 0);
        StandIns.runSyncService();
        assertTrue(remote().toString(), remote().contains("Groceries: milk(completed) bread(completed)"));

        contextMenu("Groceries", 1);
        StandIns.runSyncService();
        assertEquals("[Remote: Remote item(needsAction)]", remote().toString());
    }

    @Test
    public void deleteWithoutTheAccountShowsTheSignInFailure() throws Exception {
        // With the account gone, the delete cannot get a token; the failure toast is shown
        // asynchronously, so the test waits for it.
        AccountManager.get(mLists).removeAccountExplicitly(mAccount);
        contextMenu("Groceries", 1);
        StandIns.waitFor(() -> mLists.getString(R.string.notification_login_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void taskAddedOnTheTasksSideIsListedInTheEditorAfterASync() throws Exception {
        Thread.sleep(1100);
        // A task added on the server after the first sync must reach the editor once the next sync
        // has run.
        tasksApi("POST", "/lists/" + mRemoteId + "/tasks", "{\"title\":\"Added remotely\",\"status\":\"needsAction\"}");
        renewToken();
        shadowOf(mLists).clickMenuItem(R.id.menu_sync);
        StandIns.runSyncService();

        int position = position("Remote");
        // The row is clicked with no view, by position only; the started intent is then opened as
        // the editor.
        mLists.getListView().performItemClick(null, position, position);
        TodoEditorActivity editor = (TodoEditorActivity) Dashboard.open(shadowOf(mLists).getNextStartedActivity());
        List<String> shown = new ArrayList<String>();
        for (TodoItem item : ((TodoList) ((ViewGroup) editor.findViewById(R.id.list_container)).getChildAt(0)).getTodo().getItems()) {
            shown.add(item.getText());
        }
        assertEquals("[Remote item, Added remotely]", shown.toString());
    }

    /** The row of the list with this name, once the lists screen shows both lists. */
    private int position(String name) throws Exception {
        // Waits until both lists are shown, then scans the rows in order until the name matches;
        // the caller must pass a name that is listed.
        StandIns.waitFor(() -> mLists.getListView().getAdapter().getCount() >= 2);
        int position = 0;
        while (!((Todo) mLists.getListView().getAdapter().getItem(position)).getName().equals(name)) {
            position++;
        }
        return position;
    }

    /** Long-press on the list's row, then the context menu's item at this index. */
    private void contextMenu(String name, int item) throws Exception {
        int position = position(name);
        renewToken();
        // The context menu is requested directly with the row's position and no menu; it appears
        // as the latest dialog, and its item is clicked after the token is renewed.
        mLists.onCreateContextMenu(null, mLists.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, position, position));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }
}
