/*
 * Runs the main three-page pager: a feedback page, a note-creation page and a note archive,
 * opening on the creation page. Creation callbacks from NoteCreationList start other activities,
 * most with request code 3. An OK result comes back through onActivityResult, which adds the new
 * note to the archive list, moves the pager to the archive, and then sends the note through
 * SyncStarter or shows a sync prompt. The fragment instances and the last created note are saved
 * in the instance state and read back in onCreate. The analytics session, location updates and
 * status-bar receivers started in onCreate are released in onDestroy.
 */
package ua.renlalix.deepmemo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.LinkedHashMap;
import java.util.Map;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.FacebookUtils;
import ua.renlalix.deepmemo.network.NetworkHelper;
import ua.renlalix.deepmemo.network.SyncStarter;
import ua.renlalix.deepmemo.ui.controller.BasePagerActivity;
import ua.renlalix.deepmemo.ui.controller.BasePagerAdapter;
import ua.renlalix.deepmemo.util.LocationUtils;

public class DashboardActivity extends BasePagerActivity implements
        NoteCreationList.NoteCreationListener, NoteListFragment.NoteListListener {

    /**
     * Shared tracker: its session starts in onCreate on first launch, page views go through
     * trackAnalytics, and onDestroy dispatches and stops it.
     */
    private GoogleAnalyticsTracker mAnalyticsTracker;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it must be set before
     * onDestroy can run.
     */
    private StatusBarLayout.BroadcastContainer mStatusBarBroadcasts;

    private FragmentManager fm;

    private NoteCreationList mNoteCreationListFragment;
    private NoteListFragment mNoteListFragment;
    private FeedbackFragment mFeedbackFragment;
    private TitlePageIndicator mTitleIndicator;

    private StatusBarLayout mStatusBarLayout;

    /**
     * Last note returned by a creation screen; it is saved under the Note class name and restored
     * in onCreate, and it may stay null.
     */
    private Note mCurrentNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyncStarter syncStarter = new SyncStarter(getApplicationContext());
        // Token invalidation starts on every creation, restored or not, before the layout is set.
        syncStarter.startInvalidateTokens(this);
        setContentView(R.layout.viewpager_container);
        fm = getSupportFragmentManager();

        // A non-null bundle means the activity is being recreated. The fragments are looked up by
        // the keys that onSaveInstanceState wrote, and the one-time startup work in the else
        // branch is skipped.
        if (savedInstanceState != null) {

            mNoteCreationListFragment = (NoteCreationList) fm.getFragment(savedInstanceState, NoteCreationList.class.getName());
            mNoteListFragment = (NoteListFragment) fm.getFragment(savedInstanceState, NoteListFragment.class.getName());
            mFeedbackFragment = (FeedbackFragment) fm.getFragment(savedInstanceState, FeedbackFragment.class.getName());

            mCurrentNote = savedInstanceState.getParcelable(Note.class.getName());
            mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        } else {
            syncStarter.startSendUnsyncedNotes();
            // After the unsynced notes are sent, a new SyncStarter replaces the local one; the
            // intent check below uses whichever instance this variable holds at that point.
            syncStarter = new SyncStarter(getApplicationContext());

            LocationUtils.getInstance(this).requestLocationUpdates(false);

            mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

            // With a connection the session starts with the extra argument 5; without one, the
            // two-argument form is used.
            if (new NetworkHelper(this).isConnectionAvailable()) {
                mAnalyticsTracker.startNewSession("UA-00000000-0", 5, this);
            } else {
                mAnalyticsTracker.startNewSession("UA-00000000-0", this);
            }

            // The "/start" page view is recorded on a separate thread, so the main thread does not
            // make this call.
            new Thread(new Runnable() {
                public void run() {
                    mAnalyticsTracker.trackPageView("/start");
                }
            }).start();
        }

        // Any fragment not found in the saved state, on first launch or when putFragment threw, is
        // created fresh here.
        if (mNoteCreationListFragment == null) {
            mNoteCreationListFragment = new NoteCreationList();
        }

        if (mNoteListFragment == null) {
            mNoteListFragment = new NoteListFragment();
        }

        if (mFeedbackFragment == null) {
            mFeedbackFragment = new FeedbackFragment();
        }

        // LinkedHashMap keeps insertion order, which fixes the page indices: 0 feedback, 1 note
        // creation, 2 archive. The literals 1 and 2 in onBackPressed, onSearchRequested and
        // onActivityResult depend on this order.
        Map<String, Fragment> screens = new LinkedHashMap<String, Fragment>();

        screens.put(getApplicationContext().getString(R.string.wall_joy), mFeedbackFragment);
        screens.put(getApplicationContext().getString(R.string.dashboard_title_newNote),
                mNoteCreationListFragment);
        screens.put(getApplicationContext().getString(R.string.dashboard_title_archive),
                mNoteListFragment);

        mPager = (ViewPager) findViewById(R.id.viewpager_pager);
        mPagerAdapter = new BasePagerAdapter(screens, fm);
        mPager.setAdapter(mPagerAdapter);

        mTitleIndicator = (TitlePageIndicator) findViewById(R.id.viewpager_titles);
        // Binds the indicator to the pager and opens page 1, the note-creation page.
        mTitleIndicator.setViewPager(mPager, 1);

        // start sync if the launching intent asks for it
        final boolean isSyncCalled = this.getIntent().getBooleanExtra("ua.renlalix.deepmemoissynccalled", false);
        if (isSyncCalled) {
            syncStarter.startSendUnsyncedNotes();
            // Writing false back means later reads of this activity's intent no longer ask for a
            // sync.
            this.getIntent().putExtra("ua.renlalix.deepmemoissynccalled", false);
        }

        // open the notes list if the launching intent asks for it
        if ("openNotes".equals(this.getIntent().getAction())) {
            // Index 2 is the archive page.
            mTitleIndicator.setCurrentItem(2);
        }

        mStatusBarLayout = (StatusBarLayout) findViewById(R.id.statusBar);
        mStatusBarLayout.setStatusBarListener(new StatusBarLayout.StatusBarListener() {
            public void onSettingsClick() {
                startActivity(new Intent(getApplicationContext(), Preferences.class));
            }

            public void onRefresh() {
                new SyncStarter(getApplicationContext()).startSendUnsyncedNotes();
            }
        });
        mStatusBarLayout.initForNotes();

        mStatusBarBroadcasts = new StatusBarLayout.BroadcastContainer(this, mStatusBarLayout);
        mStatusBarBroadcasts.registerAll();
    }

    /*
     * Saving fragment instances to reconnect them with main instance after
     * destroying by the system
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // putFragment throws IllegalStateException for a fragment not currently in the manager.
        // The exception is ignored, so if a call throws, the later ones are skipped and
        // onCreate later builds new instances.
        try {
            fm.putFragment(outState, NoteCreationList.class.getName(), mNoteCreationListFragment);
            fm.putFragment(outState, NoteListFragment.class.getName(), mNoteListFragment);
            fm.putFragment(outState, FeedbackFragment.class.getName(), mFeedbackFragment);

        } catch (IllegalStateException e) {
        }

        // The note is saved whether or not the fragment saves succeeded; a null note is stored and
        // read back as null.
        outState.putParcelable(Note.class.getName(), mCurrentNote);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        LocationUtils.getInstance(this).exit();

        mStatusBarBroadcasts.unregisterAll();

        // Analytics errors are swallowed so that super.onDestroy still runs. Queued hits are
        // dispatched only when a connection is available, while the session is stopped either way.
        try {
            if (new NetworkHelper(this).isConnectionAvailable()) {
                mAnalyticsTracker.dispatch();
            }

            mAnalyticsTracker.stopSession();
        } catch (Exception ex) {
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the archive page, the first back press clears a focused search. A back press on the
        // archive page otherwise returns to page 1, and so does one on the feedback page. Only on
        // page 1 does back leave the activity.
        if (mNoteListFragment.isSearchFocused() && mPager.getCurrentItem() == 2) {
            mNoteListFragment.clearSearch();

        } else if (mPager.getCurrentItem() == 2) {
            mPager.setCurrentItem(1);

        } else if (mPager.getCurrentItem() == 0) {
            mPager.setCurrentItem(1);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is passed to FacebookUtils for authorization. Code 3 is the code that the
        // create...Clicked methods pass to startActivityForResult.
        switch (requestCode) {
            case 1:
                FacebookUtils.getInstance(this).authorizeCallback(requestCode, resultCode, data);
                break;

            case 3:
                // The returned data is read only for RESULT_OK, where it is expected to carry the
                // note under the Note class name.
                if (resultCode == RESULT_OK) {
                    final Note newNote = data.getParcelableExtra(Note.class.getName());
                    mCurrentNote = newNote;

                    mNoteListFragment.addNote(newNote);
                    mTitleIndicator.setCurrentItem(2);

                    UserCredentials credentials = new UserCredentials(getApplicationContext());

                    // The sync prompt appears only when note syncing is off and isFirstNoteCreated
                    // returns true, and setFirstNoteCreated is called before the prompt. In every
                    // other case the note goes straight to SyncStarter.
                    if (!credentials.isSyncNotes() && credentials.isFirstNoteCreated()) {
                        credentials.setFirstNoteCreated();

                        createSyncDialog();

                    } else {
                        new SyncStarter(getApplicationContext()).startSendNote(newNote);
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks whether to connect an account for syncing: "yes" opens an AuthDialog and "later" only
     * dismisses.
     */
    private void createSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification_sync);
        builder.setMessage(R.string.settings_connect_gmail);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                AuthDialog.OnSynchronizeListener listener = new AuthDialog.OnSynchronizeListener() {

                    // On success the unsynced notes are sent. On failure a new AuthDialog is
                    // opened with this same listener, so each failure reopens the prompt.
                    public void onSynchrinize(boolean isOK) {
                        if (isOK) {
                            new SyncStarter(getApplicationContext()).startSendUnsyncedNotes();

                        } else {
                            AuthDialog authDialog = new AuthDialog(DashboardActivity.this, this);
                            authDialog.show();
                        }
                    }
                };

                AuthDialog authDialog = new AuthDialog(DashboardActivity.this, listener);
                authDialog.show();
            }
        });
        builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sync:
                final SyncStarter syncStarter = new SyncStarter(
                        getApplicationContext());

                UserCredentials credentials = new UserCredentials(
                        getApplicationContext());
                // Same flow as the sync dialog: with syncing off the user must authorize first,
                // otherwise the unsynced notes are sent at once.
                if (!credentials.isSyncNotes()) {
                    AuthDialog.OnSynchronizeListener listener = new AuthDialog.OnSynchronizeListener() {

                        public void onSynchrinize(boolean isOK) {
                            if (isOK) {
                                new SyncStarter(getApplicationContext()).startSendUnsyncedNotes();

                            } else {
                                AuthDialog authDialog = new AuthDialog(
                                        DashboardActivity.this, this);
                                authDialog.show();
                            }
                        }
                    };

                    AuthDialog authDialog = new AuthDialog(this, listener);
                    authDialog.show();

                } else {
                    syncStarter.startSendUnsyncedNotes();
                }

                break;
            case R.id.menu_preferences:
                startActivity(new Intent(getApplicationContext(), Preferences.class));
                break;
        }

        // Returns true for every item, including ids not handled here.
        return true;
    }

    private void checkTasksAuth() {
    }

    @Override
    public boolean onSearchRequested() {
        // Search always runs on the archive fragment, so the pager is moved there first when
        // another page is showing.
        if (mPager.getCurrentItem() != 2) {
            mTitleIndicator.setCurrentItem(2);
        }

        mNoteListFragment.activateSearch();
        return super.onSearchRequested();
    }

    public void createTextClicked() {
        // Text notes send no noteType extra; the other note types below pass a type string under
        // "noteType".
        Intent intent = new Intent(getApplicationContext(), NoteCreationActivity.class);
        startActivityForResult(intent, 3);
        trackAnalytics("/click_text_note");
        overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
    }

    public void createVoiceClicked() {
        Intent intent = new Intent(getApplicationContext(), NoteCreationActivity.class);
        intent.putExtra("noteType", "ua.renlalix.deepmemonoteTypeAudio");
        startActivityForResult(intent, 3);
        trackAnalytics("/click_audio_note");
    }

    public void createCodeClicked() {
    }

    public void createPhotoClicked() {
        Intent intent = new Intent(getApplicationContext(), NoteCreationActivity.class);
        intent.putExtra("noteType", "ua.renlalix.deepmemonoteTypePhoto");
        startActivityForResult(intent, 3);
        trackAnalytics("/click_photo_note");
    }

    public void createPaintClicked() {
        Intent intent = new Intent(getApplicationContext(), NoteCreationActivity.class);
        intent.putExtra("noteType", "ua.renlalix.deepmemonoteTypePaint");
        startActivityForResult(intent, 3);
        trackAnalytics("/click_drawable_note");
    }

    public void createVideoClicked() {
        Intent intent = new Intent(getApplicationContext(), NoteCreationActivity.class);
        intent.putExtra("noteType", "ua.renlalix.deepmemonoteTypeVideo");
        startActivityForResult(intent, 3);
        trackAnalytics("/click_video_note");
    }

    public void createReminderClicked() {
        Intent intent = new Intent(getApplicationContext(), NoteCreationActivity.class);
        intent.putExtra("noteType", "ua.renlalix.deepmemonoteTypeReminder");
        startActivityForResult(intent, 3);
        trackAnalytics("/click_reminder_note");
    }

    public void createTodoClicked() {
        Intent intent = new Intent(getApplicationContext(), TodoListsActivity.class);
        // This also uses request code 3, so an OK result from the to-do screen goes through the
        // same new-note handling in onActivityResult.
        startActivityForResult(intent, 3);
        trackAnalytics("/click_todo");
    }

    public void createMapClicked() {
        startActivity(new Intent(DashboardActivity.this, GeoNotesActivity.class));
        trackAnalytics("/click_map");
    }

    public void createCalendarClicked() {
        startActivity(new Intent(DashboardActivity.this, CalendarActivity.class));
        trackAnalytics("/click_calendar");
    }

    public void createStatisticClicked() {
        startActivity(new Intent(DashboardActivity.this, StatisticActivity.class));
        trackAnalytics("/click_statistic");
    }

    public void showFeatures() {
        startActivity(new Intent(getApplicationContext(), FeaturesActivity.class));
        trackAnalytics("/show_features");
    }

    public void onNoteInitialization(int offset) {
        // Passes the list offset straight through to the archive fragment.
        mNoteListFragment.loadLastNotes(offset);
    }

    public void onNoteSelected(Note selectedNote) {
        // A null selection is ignored and opens nothing.
        if (selectedNote != null) {
            final Intent intent = new Intent(getApplicationContext(), NoteReadingActivity.class);
            intent.putExtra(Note.class.getName(), selectedNote);
            startActivity(intent);
            overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
        }
    }

    private void trackAnalytics(final String page) {
        // Any tracker exception is swallowed, so a failed page view never stops the navigation
        // that triggered it.
        try {
            mAnalyticsTracker.trackPageView(page);
        } catch (Exception ex) {
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

}
