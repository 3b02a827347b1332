/*
 * Wires the note-reading toolbar's five buttons to the hosting activity, which must implement
 * NoteEditListener. Each click on share, discuss, edit, reminder or location is forwarded to the
 * matching callback. Buttons are looked up in the activity's current content view, so the layout
 * has to be set before construction, and setEditable can then hide or show edit and reminder.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.view.View;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.ui.controller.DefaultToolbar;

public class NoteReadingToolbar extends DefaultToolbar {

	/**
	 * Kept as fields so setEditable can toggle them later; the other buttons are only needed while
	 * wiring their listeners.
	 */
	private View mEdit, mReminder;

	/**
	 * connectActions runs after the parent constructor, so the parent's setup of the same activity
	 * is already done.
	 */
	public NoteReadingToolbar(Activity activity, String title) {
		super(activity, title);
		connectActions(activity);
	}

	private void connectActions(Activity activity) {
		// Throws ClassCastException if the activity does not implement NoteEditListener.
		final NoteEditListener listener = ((NoteEditListener) activity);

		View share = activity.findViewById(R.id.toolbarShare);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShareClicked();
			}
		});
		View discuss = activity.findViewById(R.id.toolbarDiscuss);
		discuss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDiscussClicked();
			}
		});
		mEdit = activity.findViewById(R.id.toolbarEdit);
		mEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEditClicked();
			}
		});
		mReminder = activity.findViewById(R.id.toolbarReminder);
		mReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onReminderClicked();
			}
		});
		View location = activity.findViewById(R.id.toolbarLocationNoteRead);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLocationClicked();
			}
		});
	}

	/**
	 * Toggle availability of editing note
	 */
	public void setEditable(boolean ableEdit) {
		// GONE rather than INVISIBLE, so hidden buttons also give up their space in the toolbar.
		if (ableEdit) {
			mEdit.setVisibility(View.VISIBLE);
			mReminder.setVisibility(View.VISIBLE);
		} else {
			mEdit.setVisibility(View.GONE);
			mReminder.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * @class NoteEditListener Inner interface for proxy interaction from
	 *        listener to the real owner view's callback
	 * 
	 */
	public interface NoteEditListener {
		/**
		 * Each callback matches one toolbar button and is called on the UI thread from that
		 * button's click listener.
		 */
		void onShareClicked();

		void onDiscussClicked();

		void onEditClicked();

		void onReminderClicked();

		void onLocationClicked();
	}
}
