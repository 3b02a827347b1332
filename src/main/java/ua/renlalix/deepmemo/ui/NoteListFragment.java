package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.ui.controller.ListViewBroadcastContainer;
import ua.renlalix.deepmemo.ui.controller.NoteArrayAdapter;
import ua.renlalix.deepmemo.ui.controller.ShareHelper;

import yuku.iconcontextmenu.IconContextMenu;

/**
 * A statefull ListViewFragment which should be a constituent part of
 * existing {@link Activity}
 * 
 */
public class NoteListFragment extends ListFragment implements
		AbsListView.OnScrollListener {

	/**
	 * NoteListListener interface implemented by
	 * {@link Activity} which contains this Fragment.
	 */
	public interface NoteListListener {

		/**
		 * This is a function which is called to load notes into this
		 * fragment, e.g. when it is created empty or when more notes
		 * are needed while scrolling
		 * 
		 * @param notesCountOffset
		 *            - which is used to get notes from DB starting from this
		 *            offset
		 */
		void onNoteInitialization(int notesCountOffset);

		/**
		 * This is a function which is called when user clicks on Note in
		 * NoteListFragment.
		 * 
		 * @param clickedNote
		 *            - the clicked Note
		 */
		void onNoteSelected(Note clickedNote);

	}

	/** Data to be stored in ListView */
	private List<Note> mData;
	/** Adapter to show the list of notes */
	private NoteArrayAdapter mAdapter;
	/** This is a ProgessBar or a LoadingView which is called when last items are detected */
	private View mProgressView;
	/** This is a 'NoData' view which is shown when new Set is empty and there is not saved Notes */
	private View mEmptyView;
	/** 
	 * This is a View to make its functionality accessable  
	 * like clicking on listView item.
	 * It contains EditText and Clear and Start search Buttons
	 */
	private View mSearchContainer;
	
	/**
	 * The menu is recreated on every long press with that item's menu info.
	 */
	private IconContextMenu mNoteContextMenu;
	/** Implemented callbacks to be used when user communicates with the list */
	private NoteListListener mListener;
	/** EditText to initialize the search and where the searching text is being stored*/
	private EditText mSearchEdit;
	/** 
	 * A date by which the list of notes is being shown. 
	 * This value is specified only if this fragment is used
	 * to show notes by exact date.
	 * Otherwise (default value) the mDate object is set to null.
	 */
	private Date mDate;
	/** 
	 * AsyncTask in which data is fetched from DB and is added to ListView.
	 * Its status is checked while scrolling and it is cancelled on destroy
	 */
	private LoadNotesTask mLoadNotesTask;
	/** The last search started, cancelled on destroy while it runs */
	private LoadSearchedNotesTask mSearchTask;
	/** 
	 * A constructor which should be used if fragment is being created
	 * by Default
	 */
	public NoteListFragment() {
		
	}
	
	/** 
	 * A constructor which should be used when this fragment
	 * is used to show notes by exact date.
	 * 
	 * @param date
	 * 			It is used to initialize the list of notes by this date
	 * 
	 */
	public NoteListFragment(Date date) {
		// A null date means notes of all dates. The date also scopes searches and loadNotesByDate.
		this.mDate = date;
	}
	
	// Events callbacks 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement NoteListListener. The exception is rethrown with a
			// message naming it.
			mListener = (NoteListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + NoteListListener.class.getName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These views are inflated without a parent because they are added later as header, footer
		// and empty view.
		mSearchContainer = inflater.inflate(R.layout.search_bar, null);
		mProgressView = inflater.inflate(R.layout.listrow_progress, null);
		mEmptyView = inflater.inflate(R.layout.fragment_nodata, null);

		return inflater.inflate(R.layout.fragment_listview, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A task is created up front so onScroll and onDestroy can read its status before any load
		// has run. An unexecuted task is never RUNNING.
		mLoadNotesTask = new LoadNotesTask();
		
		// must be called before setListAdapter()
		getListView().addHeaderView(mSearchContainer, null, false);
		getListView().addFooterView(mProgressView, null, false);
		// end
		
		mData = new ArrayList<Note>();
		mAdapter = new NoteArrayAdapter(getActivity(), mData);
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
		getListView().setOnScrollListener(this);

		// The keys match those written in onSaveInstanceState. Restored notes and scroll position
		// are used instead of a fresh load.
		if (savedInstanceState != null) {
			List<Note> restoredData = savedInstanceState
					.getParcelableArrayList(Note.class.getName());
			int restoredPosition = savedInstanceState
					.getInt("ua.renlalix.deepmemolistPosition");
			mData.addAll(restoredData);
			if (savedInstanceState.containsKey(Date.class.getName())) {
				mDate = new Date(savedInstanceState.getLong(Date.class.getName()));
			}
			// Search results and finished lists were saved without the paging footer.
			if (!savedInstanceState.getBoolean("ua.renlalix.deepmemolistPaging", true)) {
				getListView().removeFooterView(mProgressView);
			}
			
			getListView().setSelection(restoredPosition);
		}
		
		// The host is asked for the first page only when nothing was restored.
		if (mData.isEmpty()) { // if no restored Data
			mListener.onNoteInitialization(0);
		}

		mBroacastContainer = new BroadcastContainer(getActivity(), getListView());
		mBroacastContainer.registerAll();
		
		connectSearch();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The cast holds because mData is always created as an ArrayList.
		outState.putParcelableArrayList(Note.class.getName(),
				(ArrayList<? extends Parcelable>) mData);

		outState.putInt(
				"ua.renlalix.deepmemolistPosition", getListView().getFirstVisiblePosition());
		outState.putBoolean("ua.renlalix.deepmemolistPaging",
				getListView().getFooterViewsCount() > 0);
		if (mDate != null) {
			outState.putLong(Date.class.getName(), mDate.getTime());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		// onDestroy can run without onActivityCreated having created the container.
		if (mBroacastContainer != null) {
			mBroacastContainer.unregisterAll();
		}
		
		// Only a running load or search is cancelled. A finished or pending task needs nothing.
		if (mLoadNotesTask != null && mLoadNotesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mLoadNotesTask.cancel(true);
		}
		if (mSearchTask != null && mSearchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mSearchTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 4 pairs with the edit action started from the context menu.
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				Note editedNote = data
						.getParcelableExtra(Note.class.getName());
				updateNote(editedNote);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Searches in ListView data by dbId of note and replaces it with updated version*/
	public void updateNote(Note editedNote) {
		// Notes are matched by dbId, and only the first match is replaced. If no note matches, the
		// list is left unchanged.
		for (Note note : mData) {
			if (note.getDbId() == editedNote.getDbId()) {
				mData.set(mData.indexOf(note), editedNote);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	// ContextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mNoteContextMenu = new IconContextMenu(getActivity(),
				R.menu.note_context_menu);
		mNoteContextMenu.setInfo(menuInfo);
		mNoteContextMenu
				.setOnIconContextItemSelectedListener(getContextMenuListener());
		mNoteContextMenu.show();
	}

	/** 
	 * Defines OnClick actions on context menu items
	 * Such as Edit, Delete, Share(=send) menus
	 * */
	private IconContextMenu.IconContextItemSelectedListener getContextMenuListener() {
		return new IconContextMenu.IconContextItemSelectedListener() {

			@Override
			public void onIconContextItemSelected(MenuItem item, Object info) {
				int position = ((AdapterView.AdapterContextMenuInfo) info).position;
				// The context menu position counts the search header row, but the adapter only
				// holds notes, so the header count is subtracted before indexing.
				position -= getListView().getHeaderViewsCount();

				final Note selectedNote = (Note) getListAdapter().getItem(
						position);
				switch (item.getItemId()) {
				case R.id.menu_note_share:
					ShareHelper helper = new ShareHelper(getActivity());
					helper.shareNote(selectedNote);
					break;
				case R.id.menu_note_edit:
					Intent intent = new Intent(getActivity(),
							NoteCreationActivity.class);
					intent.putExtra(Note.class.getName(), selectedNote);
					startActivityForResult(intent, 4);
					break;
				case R.id.menu_note_delete:
					NoteDAO noteDAO = new NoteDAO(getActivity());
					noteDAO.delete(selectedNote);
					mData.remove(selectedNote);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}
	
	// OnClick callbacks
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Same header shift as in the context menu: list position 1 is adapter item 0.
		int actualPosition = position - getListView().getHeaderViewsCount();
		Note selectedNote = (Note) getListAdapter().getItem(actualPosition);
		mListener.onNoteSelected(selectedNote);
		super.onListItemClick(l, v, position, id);
	}

	// Scroll callbacks
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This is one past the last visible index. For example, first 40 plus 12 visible gives 52,
		// which equals totalItemCount once the final row (the footer) is visible.
		final int lastItem = firstVisibleItem + visibleItemCount;
		boolean isLoading = mLoadNotesTask.getStatus().equals(
				AsyncTask.Status.RUNNING);
		boolean hasFooter = getListView().getFooterViewsCount() > 0;

		// A load is requested only when the last row is on screen, the footer is still attached,
		// no load is running and some notes exist. The attached footer is the flag that more notes
		// may exist, so removing it stops further paging.
		if ((lastItem == totalItemCount) && hasFooter && !isLoading
				&& !getListAdapter().isEmpty()) {
			// Header and footer rows are counted in totalItemCount, so they are removed to get the
			// number of notes already loaded. With one search header, one progress footer and
			// totalItemCount 52, the next load starts at offset 50.
			int initialOffset = getListView().getHeaderViewsCount()
					+ getListView().getFooterViewsCount();
			int offset = totalItemCount - initialOffset;

			mListener.onNoteInitialization(offset);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Search connectors
	private void connectSearch(){
		final View searchClearer = mSearchContainer.findViewById(R.id.search_clear);
		searchClearer.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				clearSearch();
			}
		});
		
		mSearchEdit = (EditText) mSearchContainer.findViewById(R.id.search_edit);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
	            // The && binds tighter than ||, so the Enter key check is an alternative to the
	            // search and done IME actions.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	            		actionId == EditorInfo.IME_ACTION_DONE ||
	                    event.getAction() == KeyEvent.ACTION_DOWN &&
	                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	            	startSearch(v.getText().toString());
	            	handled = true;
	            }
	            return handled;
			}
		});
		
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted, so any deletion hides the clear
				// button and any insertion shows it.
				if (count == 0) {
					searchClearer.setVisibility(View.GONE);
				}else if (count > 0) {
					if (searchClearer.getVisibility() != View.VISIBLE) {
						searchClearer.setVisibility(View.VISIBLE);
					}
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		View searchStarter = mSearchContainer.findViewById(R.id.search_start);
		searchStarter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startSearch(mSearchEdit.getText().toString());
			}
		});
	}
	
	private void startSearch(String searchString) {
		// An empty search string reloads the default list instead of running a search.
		if (searchString.length() > 0) {
			mSearchTask = new LoadSearchedNotesTask(mDate);
			mSearchTask.execute(searchString);
		}else {
			mListener.onNoteInitialization(0);
		}
	}
	
	/** 
	 * Determines if the user interacted with search View 
	 * If focused is true, that means that user is currently working with search
	 */
	public boolean isSearchFocused() {
		return mSearchEdit.isFocused();
	}
	
	/** 
	 * Resets focus of search and clears search input
	 * Starts default search to show whole saved list
	 */
	public void clearSearch(){
		// The list reloads first. Clearing the text then fires onTextChanged, which hides the
		// clear button.
		mListener.onNoteInitialization(0);
		mSearchEdit.clearFocus();
		mSearchEdit.setText(null);
	}
	
	/** 
	 * Sets focus to search and shows soft keyboard
	 */
	public void activateSearch(){
		mSearchEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/** Operating with Data Methods*/
	public void addNote(Note newNote) {
		// New notes go to the top, matching the newest-first order of the loaded pages.
		mData.add(0, newNote);
		mAdapter.notifyDataSetChanged();
	}

	public void loadLastNotes() {
		loadLastNotes(0);
	}
	
	public void loadNotesByDate(int offset) {
		// An AsyncTask can be executed only once, so each load creates a new task. The field is
		// replaced so onScroll and onDestroy check the latest one.
		mLoadNotesTask = new LoadNotesTask();
		mLoadNotesTask.setDate(mDate);
		mLoadNotesTask.execute(Long.valueOf(offset));
	}
	
	public void loadLastNotes(int offset) {
		mLoadNotesTask = new LoadNotesTask();
		mLoadNotesTask.execute(Long.valueOf(offset));
	}

	private BroadcastContainer mBroacastContainer;

	/** BroadcastContainer of receivers which operate with Data, obtained from Broadcasts */
	private class BroadcastContainer extends ListViewBroadcastContainer {

		public BroadcastContainer(Context context, ListView listView) {
			super(context, listView);
		}

		BroadcastReceiver editReceiver;

		public void registerAll() {
			super.registerListGoTopReceiver();
			registerEditReceiver();
		}

		public void unregisterAll() {
			super.unregisterListGoTopReceiver();
			unregisterEditReceiver();
		}
		
		public void registerEditReceiver() {
			editReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Note newNote = intent.getParcelableExtra(Note.class
							.getName());
					for (Note note : mData) {
						if (note.getDbId() == newNote.getDbId()) {
							mData.set(mData.indexOf(note), newNote);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
					// This stops the ordered broadcast from reaching receivers further down the
					// chain once this list has applied the edit.
					if (!getAbortBroadcast()) {
						abortBroadcast();
					}
				}
			};
			IntentFilter filter = new IntentFilter(
					"ua.renlalix.deepmemonoteEdit");
			// The receiver is registered on the activity, so unregisterEditReceiver must run while
			// the same activity is attached.
			getActivity().registerReceiver(editReceiver, filter);
		}

		public void unregisterEditReceiver() {
			getActivity().unregisterReceiver(editReceiver);
		}

	}

	private class LoadSearchedNotesTask extends
			AsyncTask<String, Void, List<Note>> {
		ProgressDialog mDialog;
		LoadSearchedNotesTask task;
		private Date mDate;

		public LoadSearchedNotesTask(Date date) {
			this.mDate = date;
		}

		@Override
		protected void onPreExecute() {
			// The cancel listener is anonymous and needs this reference to reach the task.
			task = this;
			mDialog = new ProgressDialog(getActivity());
			String title = getString(R.string.notification_search_title);
			String message = getString(R.string.notification_search_text);
			mDialog.setTitle(title);
			mDialog.setMessage(message);
			mDialog.show();
			// Dismissing the dialog cancels the search. onCancelled then dismisses it, and
			// onPostExecute does not run.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
			super.onPreExecute();
		}

		@Override
		protected List<Note> doInBackground(String... params) {
			NoteDAO dao = new NoteDAO(getActivity());

			return dao.search(params[0], mDate);
		}

		@Override
		protected void onPostExecute(List<Note> result) {
			mDialog.dismiss();
			// Search results always replace the whole list, and are not paged: the footer goes. A
			// null result leaves it empty and shows a toast, while an empty non-null result shows
			// no toast.
			mData.clear();
			getListView().removeFooterView(mProgressView);
			if (result != null) {
				mData.addAll(result);
			} else {
				Toast.makeText(getActivity(),
						R.string.notification_search_noData, Toast.LENGTH_LONG)
						.show();
			}
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			mDialog.dismiss();
			super.onCancelled();
		}
	}

	private class LoadNotesTask extends
			AsyncTask<Long, Void, List<Note>>{

		private boolean isNewSet = false;
		private int searchedMessagePosition = 0;
		private Date date;
		
		@Override
		protected List<Note> doInBackground(Long... params) { 
			NoteDAO noteDAO;
			
			int offset = params[0].intValue();
			// Offset 0 marks a new set, whose result replaces the list instead of being appended
			// to it.
			isNewSet = offset == 0;
			
			List<Note> notes;
			NoteAttachmentJoinDAO attachmentJoinDAO;
			List<Attachment> attachments;
			// A null date loads the newest notes across all dates.
			if (date != null) {
				noteDAO = new NoteDAO(getActivity());
				notes = noteDAO.fetchNewestByDate(date, offset);
			}else {
				noteDAO = new NoteDAO(getActivity());
				notes = noteDAO.fetchNewest(offset);
			}
			
			attachmentJoinDAO = new NoteAttachmentJoinDAO(getActivity());
			
			// Attachments are fetched per note in the background so the list rows can show them.
			if (notes != null) {
				for (Note note : notes) {
					attachments = attachmentJoinDAO.fetchAttachments(note);
					if (attachments != null) {
						note.setAttachments(attachments);
					}
				}
			}
			return notes;
		}

		@Override
		protected void onPostExecute(List<Note> result) {
			if (result != null && !result.isEmpty()) {
				if (isNewSet) { // Start a new set of data
					mData.clear();
				}

				mData.addAll(result);
				mAdapter.notifyDataSetChanged();

				// The footer is attached again when a load returns data after an earlier empty or
				// short page removed it, so paging can resume.
				if (getListView().getFooterViewsCount() == 0) {
					getListView().addFooterView(mProgressView);
					
				}else if (result.size() < NoteDAO.PAGE_SIZE) {
					getListView().removeFooterView(mProgressView);
				}

				if (searchedMessagePosition != 0) {
					getListView().setSelection(
							searchedMessagePosition);
				}
				
				getListView().clearFocus();
			} else {
				getListView().removeFooterView(mProgressView);
				
				// The no-data view is shown only when nothing at all is loaded. An empty page
				// after earlier pages only removes the footer.
				if ((mData == null || mData.isEmpty()) && mEmptyView.getParent() == null) {
					((ViewGroup) getListView().getParent())
							.addView(mEmptyView);
					getListView().setEmptyView(mEmptyView);
				}

			}
		}
		
		void setDate(Date date){
			this.date = date;
		}
	}
}
