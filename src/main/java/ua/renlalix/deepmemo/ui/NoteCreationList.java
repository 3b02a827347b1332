/*
 * Shows a fixed menu of note types and tools as a list and forwards each tap to the hosting
 * activity through NoteCreationListener. The entries in mData feed a MenuListAdapter, and a tap
 * looks up the tapped entry's title string id to pick the listener method. A
 * ListViewBroadcastContainer's go-top receiver is registered in onActivityCreated and unregistered
 * in onDestroy.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.MenuListItem;
import ua.renlalix.deepmemo.ui.controller.ListViewBroadcastContainer;
import ua.renlalix.deepmemo.ui.controller.MenuListAdapter;

public class NoteCreationList extends ListFragment {

    private ListViewBroadcastContainer mBroacastContainer;
    private MenuListAdapter mAdapter;
    private NoteCreationListener mListener;

    // //////////////////// Init data for the menu list ////////////////////
    private final MenuListItem[] mData = new MenuListItem[] {
            new MenuListItem(R.drawable.ic_textnote, R.string.listMenuItem_newNote),
            new MenuListItem(R.drawable.ic_micnote, R.string.listMenuItem_newVoice),
            new MenuListItem(R.drawable.ic_photonote, R.string.listMenuItem_newPhoto),
            new MenuListItem(R.drawable.ic_videonote, R.string.listMenuItem_newVideo),
            new MenuListItem(R.drawable.ic_context_edit, R.string.listMenuItem_newPaint),
            new MenuListItem(R.drawable.ic_remindernote, R.string.listMenuItem_reminder),
            new MenuListItem(R.drawable.ic_check, R.string.listMenuItem_todo),
            new MenuListItem(R.drawable.map, R.string.listMenuItem_map),
            new MenuListItem(R.drawable.calendar, R.string.listMenuItem_calendar),
            new MenuListItem(R.drawable.statistic, R.string.listMenuItem_statistic),
            new MenuListItem(R.drawable.ic_features, R.string.listMenuItem_help) };

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement NoteCreationListener, or this cast throws
        // ClassCastException when the fragment is attached.
        mListener = (NoteCreationListener) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With null as the root, the layout root's layout_ attributes are not turned into
        // LayoutParams, because there is no parent to build them from.
        return inflater.inflate(R.layout.fragment_listview, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter and receiver are set up here rather than in onCreateView because
        // getListView() needs the inflated view, which exists only after onCreateView returns.
        mAdapter = new MenuListAdapter(getActivity(), mData);
        setListAdapter(mAdapter);

        registerForContextMenu(getListView());
        mBroacastContainer = new ListViewBroadcastContainer(getActivity(), getListView());
        // This registration must stay paired with the unregister call in onDestroy.
        mBroacastContainer.registerListGoTopReceiver();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // If onActivityCreated never ran, mBroacastContainer is still null, and the
            // NullPointerException is caught so that super.onDestroy() still runs.
            mBroacastContainer.unregisterListGoTopReceiver();
        } catch (NullPointerException e) {
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false reports the item as not handled, so the framework passes the selection
        // on to other handlers.
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Dispatch uses the title string id of the entry at the tapped position, not the position
        // itself. Reordering mData therefore changes the order on screen without changing which
        // action a row triggers, as long as the adapter shows mData in array order. For example,
        // position 1 is the voice entry, and its title id selects createVoiceClicked.
        switch (mData[position].getTitleId()) {

        case R.string.listMenuItem_newNote:
            mListener.createTextClicked();
            break;
        case R.string.listMenuItem_newPhoto:
            mListener.createPhotoClicked();
            break;
        case R.string.listMenuItem_newVideo:
            mListener.createVideoClicked();
            break;
        case R.string.listMenuItem_newVoice:
            mListener.createVoiceClicked();
            break;
        case R.string.listMenuItem_reminder:
            mListener.createReminderClicked();
            break;
        case R.string.listMenuItem_newPaint:
            mListener.createPaintClicked();
            break;
        case R.string.listMenuItem_todo:
            mListener.createTodoClicked();
            break;
        case R.string.listMenuItem_newCode:
            mListener.createCodeClicked();
            break;
        case R.string.listMenuItem_map:
            mListener.createMapClicked();
            break;
        case R.string.listMenuItem_help:
            mListener.showFeatures();
            break;
        case R.string.listMenuItem_calendar:
            mListener.createCalendarClicked();
            break;
        case R.string.listMenuItem_statistic:
            mListener.createStatisticClicked();
            break;
        default:
            break;
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * The host activity implements this, and onListItemClick calls it on the UI thread when a
     * matching row is tapped.
     */
    public interface NoteCreationListener {
        void createTextClicked();

        void createReminderClicked();

        void createPaintClicked();

        void createCodeClicked();

        void createVoiceClicked();

        void createPhotoClicked();

        void createVideoClicked();

        void createTodoClicked();

        void createMapClicked();

        void createCalendarClicked();

        void createStatisticClicked();

        void showFeatures();
    }
}
