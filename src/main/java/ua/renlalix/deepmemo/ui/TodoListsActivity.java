package ua.renlalix.deepmemo.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.TodoDAO;
import ua.renlalix.deepmemo.dao.TodoItemDAO;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.SyncStarter;
import ua.renlalix.deepmemo.ui.controller.TodoListAdapter;

import yuku.iconcontextmenu.IconContextMenu;

public class TodoListsActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Gap between the add icon and the header text, in dp; it is converted to pixels in onCreate.
	 */
	private static final float ICON_PADDING_DP = 15F;

	private TextView mAddText;
	private TextView mEmptyView;

	private TodoListAdapter mAdapter;
	/**
	 * This is the same instance given to the adapter, so it is changed in place and never
	 * reassigned; the adapter sees changes after notifyDataSetChanged.
	 */
	private List<Todo> mList;

	private static final Comparator<Todo> COMPARATOR = new Comparator<Todo>() {

		@Override
		public int compare(Todo lhs, Todo rhs) {
			return (lhs.getLastUpdate() == rhs.getLastUpdate()) ? 0 : (lhs
					.getLastUpdate() > rhs.getLastUpdate() ? 1 : -1);
		}
	};

	private BroadcastReceiver mReceiver;

	private StatusBarLayout.BroadcastContainer mStatusBarBroadcasts;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todo_lists_layout);
		// The list view shows this whenever the adapter has no rows, and its text stays the
		// loading message even after a load that returns nothing.
		mEmptyView = new TextView(this);
		mEmptyView.setTextSize(16f);
		mEmptyView.setGravity(Gravity.CENTER);
		mEmptyView.setText(R.string.loading_tasks);
		mEmptyView.setPadding(0, 7, 0, 7);
		getListView().setEmptyView(mEmptyView);
		Drawable icon = getResources().getDrawable(
				android.R.drawable.ic_menu_add);
		mAddText = (TextView) findViewById(R.id.header);
		mAddText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		mAddText.setOnClickListener(this);
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 15 * 2 + 0.5
		// = 30.5 becomes 30 px.
		mAddText.setCompoundDrawablePadding((int) (ICON_PADDING_DP * scale + 0.5f));
		mList = new ArrayList<Todo>();
		mAdapter = new TodoListAdapter(this, mList);
		getListView().setAdapter(mAdapter);
		registerForContextMenu(getListView());
		// Each sync-finished broadcast reloads the lists from the database; onDestroy unregisters
		// this receiver.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadList();
			}
		};
		registerReceiver(mReceiver, new IntentFilter(
				"ua.renlalix.deepmemotodoSynced"));
		UserCredentials credentials = new UserCredentials(
				getApplicationContext());
		// Posting places the first load on the UI thread's message queue, so it starts after
		// onCreate returns.
		getListView().post(new Runnable() {
			@Override
			public void run() {
				loadList();
			}
		});
		// When the stored flag reports true and sharing is off, the flag is set through
		// setFirstTodoCreated and the sync prompt is shown.
		if (credentials.isFirstTodoCreated() && !credentials.isGoogleTasksShare()) {
			credentials.setFirstTodoCreated();
			createSyncDialog();
		}

		StatusBarLayout statusBarLayout = (StatusBarLayout) findViewById(R.id.statusBar);
		statusBarLayout.setStatusBarListener(new StatusBarLayout.StatusBarListener() {

			@Override
			public void onSettingsClick() {
				startActivity(new Intent(getApplicationContext(),
						Preferences.class));
			}

			@Override
			public void onRefresh() {
				new SyncStarter(getApplicationContext())
						.startSyncTodoList(TodoListsActivity.this);
			}
		});
		statusBarLayout.initForTasks();

		// These receivers are unregistered in finish(), or in onDestroy when the activity is
		// destroyed without finishing.
		mStatusBarBroadcasts = new StatusBarLayout.BroadcastContainer(this, statusBarLayout);
		mStatusBarBroadcasts.registerAll();

		// A null bundle means a fresh start rather than a recreation, so the automatic sync runs
		// once per launch and only when sharing is on.
		if (savedInstanceState == null && credentials.isGoogleTasksShare()) {
			new SyncStarter(getApplicationContext())
					.startSyncTodoList(this);
		}
	}

	/**
	 * Reads the lists on a worker thread, then refills mList and notifies the adapter on the UI
	 * thread.
	 */
	private void loadList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TodoDAO todoDAO = new TodoDAO(getApplicationContext());
				final List<Todo> list = todoDAO.fetchAllWithItems();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The list is cleared and refilled instead of replaced, so the adapter
						// keeps its reference; a null result from the DAO leaves the list empty.
						mList.clear();
						if (list != null) {
							mList.addAll(list);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// When finishing, finish() has already unregistered the status bar receivers, so they are
		// released only in the other case.
		if (!isFinishing()) {
			mStatusBarBroadcasts.unregisterAll();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mAddText.getId()) {
			Intent intent = new Intent(getApplicationContext(),
					TodoEditorActivity.class);
			// Request code 5 is the value onActivityResult checks for.
			startActivityForResult(intent, 5);
			overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ListView positions count header views, so the header count is subtracted to get the
		// mList index; with one header, position 1 maps to index 0.
		position -= getListView().getHeaderViewsCount();
		Todo todo = mList.get(position);
		Intent intent = new Intent(getApplicationContext(),
				TodoEditorActivity.class);
		intent.putExtra(Todo.class.getName(), todo);
		startActivityForResult(intent, 5);
		overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
	}

	@Override
	public void finish() {
		mStatusBarBroadcasts.unregisterAll();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 5 is handled, and the returned intent is read without
		// a null check.
		if (resultCode == RESULT_OK && requestCode == 5) {
			Todo todo = data.getParcelableExtra(Todo.class.getName());
			boolean isNew = data.getBooleanExtra("new", false);
			// The sync starts for both new and edited lists before the screen is updated.
			new SyncStarter(getApplicationContext())
					.startSyncTodo(this, todo);
			if (isNew) {
				// A new list is appended to the end of the rows without reloading from the
				// database.
				mList.add(todo);
				mAdapter.notifyDataSetChanged();
			} else {
				// The row holds the list as it was before the edit.
				loadList();
			}
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.todo_lists_menu, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids not handled here; the sync item syncs when
	 * sharing is on and otherwise shows the prompt.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sync:
			UserCredentials credentials = new UserCredentials(
					getApplicationContext());
			if (credentials.isGoogleTasksShare()) {
				new SyncStarter(getApplicationContext())
						.startSyncTodoList(this);
			} else {
				createSyncDialog();
			}
			break;
		}
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// An IconContextMenu is shown in place of the platform menu; menuInfo is passed on so the
		// listener can recover the pressed row.
		IconContextMenu ctx = new IconContextMenu(this,
				R.menu.todo_lists_context_menu);
		ctx.setInfo(menuInfo);
		ctx.setOnIconContextItemSelectedListener(getContextMenuListener());
		ctx.show();
	}

	private IconContextMenu.IconContextItemSelectedListener getContextMenuListener() {
		return new IconContextMenu.IconContextItemSelectedListener() {

			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				// The row position comes from the AdapterContextMenuInfo and is shifted by the
				// header count, as in onListItemClick.
				int position = ((AdapterView.AdapterContextMenuInfo) info).position;
				position -= getListView().getHeaderViewsCount();
				Todo todo = mList.get(position);
				switch (item.getItemId()) {
				case R.id.menu_checkall:
					// The ticks are written to the database first, then the sync starts, then a
					// reload updates the row.
					checkAll(todo);
					new SyncStarter(
							getApplicationContext()).startSyncTodo(TodoListsActivity.this,
							todo);
					loadList();
					break;
				case R.id.menu_delete:
					new SyncStarter(
							getApplicationContext()).startSyncTodoDelete(
							TodoListsActivity.this, todo);
					TodoDAO dao = new TodoDAO(getApplicationContext());
					dao.delete(todo, true);
					mList.remove(position);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Marks every item of the list checked, saves each item, and then saves the list with a new
	 * update time.
	 */
	private void checkAll(Todo todo) {
		TodoDAO todoDAO = new TodoDAO(getApplicationContext());
		TodoItemDAO todoItemDAO = new TodoItemDAO(getApplicationContext());
		for (TodoItem item : todo.getItems()) {
			item.setChecked(true);
			todoItemDAO.update(item);
		}
		// The new stamp makes the next sync send the ticks instead of taking the remote state.
		todo.setLastUpdate(System.currentTimeMillis());
		todoDAO.update(todo);
	}

	/**
	 * Yes opens Preferences; the later button only dismisses the dialog.
	 */
	private void createSyncDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TodoListsActivity.this);
		builder.setTitle(R.string.notification_sync);
		builder.setMessage(R.string.settings_connect_gtasks);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(getApplicationContext(),
								Preferences.class));
					}
				});
		builder.setNegativeButton(R.string.later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
