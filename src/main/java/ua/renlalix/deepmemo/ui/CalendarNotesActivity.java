/*
 * Hosts a note list for one date, passed in as epoch milliseconds under the Date class name. The
 * date and the list fragment are saved with the instance state and restored on re-creation, so a
 * fragment is added only when none was restored. The fragment's callbacks come back here:
 * initialization asks it to load notes from an offset, and a selection opens the reading screen
 * with the note.
 */
package ua.renlalix.deepmemo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Date;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Note;

public class CalendarNotesActivity extends FragmentActivity implements NoteListFragment.NoteListListener {
    private NoteListFragment mNoteListFragment;
    private FragmentManager mFragmentManager;
    private Date mDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            mNoteListFragment = (NoteListFragment) mFragmentManager.getFragment(
                    savedInstanceState, NoteListFragment.class.getName());
            Long time = savedInstanceState.getLong(Date.class.getName());
            if (time != null) mDate = new Date(time);
        } else {
            Intent intent = getIntent();
            // A missing extra yields 0, which is the epoch.
            long time = intent.getLongExtra(Date.class.getName(), 0);
            mDate = new Date(time);
        }

        // A restored fragment is already added by the manager; only a new one is added here.
        if (mNoteListFragment == null) {
            mNoteListFragment = new NoteListFragment(mDate);

            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(android.R.id.content, mNoteListFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            // If this throws IllegalStateException it is ignored, and the date below is still
            // saved.
            mFragmentManager.putFragment(outState, NoteListFragment.class.getName(),
                    mNoteListFragment);
        } catch (IllegalStateException e) {
        }

        outState.putLong(Date.class.getName(), mDate.getTime());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNoteInitialization(int offset) {
        mNoteListFragment.loadNotesByDate(offset);
    }

    @Override
    public void onNoteSelected(Note selectedNote) {
        Intent startIntent = new Intent(getApplicationContext(), NoteReadingActivity.class);
        // The note travels keyed by its class name, as the date does with the Date class name.
        startIntent.putExtra(Note.class.getName(), selectedNote);
        startActivity(startIntent);
        // Replaces the default transition with the scale animation; it must follow startActivity
        // to take effect.
        overridePendingTransition(R.anim.scale_from_center, R.anim.stub);
    }

}
