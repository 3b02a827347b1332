/*
 * Shows the device's contacts so the user can pick friends to invite, then sends the invitations.
 * A background LoadContactsTask fills mData, which ContactArrayAdapter displays and the search box
 * filters. Each row click toggles a contact's invited flag and records the change in one of two
 * pending lists, and the confirmation bar is shown whenever either list holds something. Cancel
 * discards the changes by reloading everything. Confirm gathers the e-mail addresses of newly
 * invited contacts for a compose screen, and falls back to SyncStarter when that screen cannot be
 * opened.
 */
package ua.renlalix.deepmemo.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.User;
import ua.renlalix.deepmemo.network.SyncStarter;
import ua.renlalix.deepmemo.ui.controller.ContactArrayAdapter;
import ua.renlalix.deepmemo.ui.controller.ContactsHelper;
import ua.renlalix.deepmemo.ui.controller.DefaultToolbar;

public class TellFriendsActivity extends ListActivity {

    /**
     * The package and activity class that the invite intent targets explicitly, so no app chooser
     * is shown.
     */
    private static final String GMAIL_COMPOSE_ACTIVITY = "com.google.android.gm.ComposeActivityGmail";

	public static final String GMAIL_PACKAGE = "com.google.android.gm";

	private EditText etSearch;
	List<User> mData;
	ContactArrayAdapter mAdapter;
	LoadContactsTask mLoadContactsTask;
	/**
	 * Pending changes since the last load: contacts newly ticked, and contacts unticked that were
	 * not ticked during this session.
	 */
	List<User> mInvitedContacts, mNoLongerInStreamList;
	/**
	 * Bar with Cancel and Confirm buttons, visible only while a pending list is non-empty.
	 */
	View inviteConfirmationContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_contacts);
        new DefaultToolbar(this, getString(R.string.feedback_tellFriends));

        mData = new ArrayList<User>();
        mAdapter = new ContactArrayAdapter(this, mData);
        getListView().setAdapter(mAdapter);

        mInvitedContacts = new ArrayList<User>();
        mNoLongerInStreamList = new ArrayList<User>();

        connectConfirmationBar();
        connectSearch();

        // After a configuration change the saved contacts are reused, so the slow reload below is
        // skipped unless the saved list was empty.
        if (savedInstanceState != null) {
            List<User> restoredData = savedInstanceState.getParcelableArrayList(User.class.getName());
            // The key must match the one written in onSaveInstanceState.
            int restoredPosition = savedInstanceState.getInt("ua.renlalix.deepmemo" + "listPosition");
            mData.addAll(restoredData);
            getListView().setSelection(restoredPosition);
        }
        if (mData.isEmpty()) {
            reloadContacts();
        }
    }

    @Override
    public void onResume() {
        // Redraws every row from the current User objects whenever the screen comes back to the
        // foreground.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // A cancelled AsyncTask skips onPostExecute, so a load still running cannot touch the
        // destroyed activity's list and views.
        if (mLoadContactsTask != null && mLoadContactsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mLoadContactsTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Saves the loaded contacts and the first visible row so onCreate can restore both.
    	outState.putParcelableArrayList(User.class.getName() , (ArrayList<User>) mData);
        outState.putInt("ua.renlalix.deepmemo"+"listPosition", getListView().getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row's checkbox holds the current state of the contact, so the click toggles that
        // state.
        CheckBox chkContact = (CheckBox)v.findViewById(R.id.listrow_contact_isSelected);
        User contact = mAdapter.getItem(position);
        if(chkContact.isChecked()) {
            chkContact.setChecked(false);
            contact.setInvited(false);
            // remove returns true when the contact was ticked in this session, which simply undoes
            // that tick; otherwise the untick is a new change to record.
            boolean isNotInStream = mInvitedContacts.remove(contact);
            if(!isNotInStream) {
                mNoLongerInStreamList.add(contact);
            }
        }
        else {
            chkContact.setChecked(true);
            contact.setInvited(true);
            // Symmetric undo: re-ticking a contact that is pending removal cancels that removal.
            // For example, clicking contact A twice adds it to mInvitedContacts and then removes
            // it, leaving both lists empty and hiding the bar.
            boolean revertChanges = mNoLongerInStreamList.remove(contact);
            if (!revertChanges) mInvitedContacts.add(contact);
        }
        if(mInvitedContacts.isEmpty() && mNoLongerInStreamList.isEmpty()) {
            inviteConfirmationContainer.setVisibility(View.GONE);
        }
        else if(!mInvitedContacts.isEmpty() || !mNoLongerInStreamList.isEmpty()){
            inviteConfirmationContainer.setVisibility(View.VISIBLE);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Each edit of the search text reapplies the adapter's filter to the loaded contacts.
     */
    private void connectSearch() {
        etSearch = (EditText)findViewById(R.id.listview_contacts_search);
        etSearch.setVisibility(View.VISIBLE);
        etSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @SuppressWarnings({ "rawtypes", "unchecked" })
            public void afterTextChanged(Editable s) {
                mAdapter.getFilter().filter(s);
            }
        });
    }

    private void connectConfirmationBar() {
        inviteConfirmationContainer = findViewById(R.id.fragment_inviteConfirmation_container);
        Button btnCancel = (Button)findViewById(R.id.fragment_inviteConfirmation_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel hides the bar, and reloadContacts clears both pending lists and reloads
                // the contacts.
                inviteConfirmationContainer.setVisibility(View.GONE);
                reloadContacts();
            }
        });

        Button btnConfirm = (Button)findViewById(R.id.fragment_inviteConfirmation_btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only newly invited contacts are sent; unticked contacts in mNoLongerInStreamList
                // take no part in the confirmation, and nothing happens when no one was invited.
                if (mInvitedContacts != null && !mInvitedContacts.isEmpty()) {
                    final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setClassName(GMAIL_PACKAGE ,GMAIL_COMPOSE_ACTIVITY);

                    List<String> emails = new ArrayList<String>();
                    User additionalInfo;
                    ContactsHelper contactsHelper = new ContactsHelper(getApplicationContext());
                    // Addresses are looked up per contact through ContactsHelper; contacts with a
                    // null or empty address are skipped.
                    for (User contact : mInvitedContacts) {
                        additionalInfo = contactsHelper.getAdditionalInfo(contact);
                        if(additionalInfo.getEmail() != null && additionalInfo.getEmail().length() > 0)
                            emails.add(additionalInfo.getEmail());
                    }
                    sendIntent.putExtra(Intent.EXTRA_EMAIL,  emails.toArray(new String[emails.size()]));
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_tellFriendsSubject));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_tellFriendsText));
                    // When the compose activity is not installed, startActivity throws and the
                    // invitations go through SyncStarter instead; its result only decides whether
                    // the search, bar and toast are updated.
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        boolean result = new SyncStarter(getApplicationContext()).startInvitesSender(mInvitedContacts);
                        if (result) {
                            etSearch.setText(null);
                            inviteConfirmationContainer.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), R.string.notification_invitesSent , Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs after either path, so the screen closes whether or not the fallback
                    // reported success.
                    finish();
                }
            }
        });
    }

    /**
     * Clears the contacts and both pending lists before starting a new task, so the list stays
     * empty until the load finishes.
     */
    public void reloadContacts() {
        mData.clear();
        mNoLongerInStreamList.clear();
        mInvitedContacts.clear();
        mLoadContactsTask = new LoadContactsTask();
        mLoadContactsTask.execute();
  }

    /**
     * Reads the contact list on a worker thread and adds it to mData on the UI thread.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, List<User>> {

        private ContactsHelper mContactsHelper;

        @Override
        protected List<User> doInBackground(Void... params) {
            mContactsHelper = new ContactsHelper(getApplicationContext());
            return mContactsHelper.getContactList();
        }

        @Override
        protected void onPostExecute(List<User> result) {
            // A null result leaves the list empty but still makes the list view visible.
            if (result != null) {
            mData.addAll(result);
                mData = mContactsHelper.removeDuplicatesByName(mData);
            mAdapter.notifyDataSetChanged();
                // A filtered list still holds the old contacts, so the filter runs again.
                mAdapter.getFilter().filter(etSearch.getText());
            }
            getListView().setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }
}
