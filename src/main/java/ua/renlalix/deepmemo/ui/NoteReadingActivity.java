package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.ui.controller.ShareHelper;

/**
 * 
 * @class NoteReadingActivity Controller for app's reading window. A note is
 *        passed to it for display.
 * 
 */
public class NoteReadingActivity extends Activity implements NoteReadingToolbar.NoteEditListener {

	/**
	 * Current being read note
	 */
	private Note mCurrentNote;
	private boolean readOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mCurrentNote = savedInstanceState
					.getParcelable(Note.class.getName());
			readOnly = savedInstanceState.getBoolean("readOnly");
		} else {
			mCurrentNote = getIntent().getParcelableExtra(
					Note.class.getName());

			readOnly = getIntent().getBooleanExtra("readOnly", false);

			// Retrieve attachments of this note
			List<Attachment> attachments = mCurrentNote.getAttachments();
			if (attachments == null || attachments.size() == 0) {
				attachments = new NoteAttachmentJoinDAO(getApplicationContext())
						.fetchAttachments(mCurrentNote);
				attachments = new AttachmentDAO(getApplicationContext()).fetch(attachments);

				mCurrentNote.setAttachments(attachments);
			}
		}

		// restored from disposition or was created first time
		connectUI(mCurrentNote);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(Note.class.getName(), mCurrentNote);
		outState.putBoolean("readOnly", readOnly);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Overriding default android exit animation from activity for
	 * implementing others (in this case scale_to_center)
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stub, R.anim.scale_to_center);
	}

	/**
	 * Called after the activity started to edit the current note or to add a
	 * reminder to it has finished
	 * 
	 * @param requestCode
	 *            Id by which new activity was started
	 * @param resultCode
	 *            Whether the note has been modified
	 * @param data
	 *            New modified note
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 4:
				// if note has been edited
				if (resultCode == RESULT_OK) {
					// get updated note from activity return
					mCurrentNote = data
							.getParcelableExtra(Note.class.getName());
					// and update the UI
					connectUI(mCurrentNote);
					// inform note list to update; only this app's receivers get the note
					Intent i = new Intent("ua.renlalix.deepmemonoteEdit");
					i.setPackage(getPackageName());
					i.putExtra(Note.class.getName(), mCurrentNote);
					sendBroadcast(i);
				}
				break;
		}
	}

	private void connectUI(Note note) {
		setContentView(R.layout.notereading_activity);

		// init toolbar bar with note title
		NoteReadingToolbar toolbar = new NoteReadingToolbar(this,
				note.getTitle());
		toolbar.setEditable(!readOnly);
		// set text
		TextView tvText = (TextView) findViewById(R.id.noteText);
		tvText.setText(note.getText());
		tvText.setMovementMethod(new ScrollingMovementMethod());

		// if note has been attachments
		List<Attachment> attachments = note.getAttachments();

		// if this note has a reminder
		connectReminder();

		if (attachments != null) {
			connectAttachmentsBar(attachments);
		}

		// if note has TODO list
		List<Todo> todoList = note.getTodoList();
		if (todoList != null && !todoList.isEmpty()) {
			// connect first tasklist
			connectTodoList(todoList.get(0));
		}
	}

	/**
	 * Show UI if this note has a reminder
	 */
	private void connectReminder() {
		long reminderTime = mCurrentNote.getReminderTime();
		if (reminderTime > 0) {
			ViewStub reminderStub = (ViewStub) findViewById(R.id.noteReminderStub);
			TextView reminderThumbnail = (TextView) reminderStub.inflate();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(reminderTime);

			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar months are zero-based
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);

			StringBuilder minString = new StringBuilder(String.valueOf(minutes));
			if (minutes < 10) {
				minString.insert(0, 0);
			}
			reminderThumbnail.setText(day + "." + month + "." + year + " "
					+ hours + ":" + minString.toString());
		}
	}

	/**
	 * Connecting attachment docks
	 * 
	 * @param attachments
	 *            All attachments of this note
	 */
	private void connectAttachmentsBar(List<Attachment> attachments) {
		for (Attachment attachment : attachments) {

			Uri contentUri = attachment.getUri();
			String type = attachment.getType();
			Bitmap bitmap = null;

			// attach image to bar
			if (type != null && type.contains("image")) {
				// try to get the image thumbnail from the media store
				try {
					long fileId = Long.parseLong(contentUri.getLastPathSegment());
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					// get thumbnail images
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(
							getContentResolver(), fileId,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
				} catch (NumberFormatException e) {
					// no media id in the uri: the file icon stands for the image
					bitmap = ((BitmapDrawable) getResources().getDrawable(
							R.drawable.ic_attachment_file)).getBitmap();
				}

				// attach audio to bar
			} else if (type != null && type.contains("audio")) {
				bitmap = ((BitmapDrawable) getResources().getDrawable(
						R.drawable.ic_attachment_audio)).getBitmap();

				// attach video to bar
			} else if (type != null && type.contains("video")) {
				// try to get the video thumbnail from the media store
				try {
					long fileId = Long.parseLong(contentUri.getLastPathSegment());
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					// get thumbnail images
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(
							getContentResolver(), fileId,
							MediaStore.Video.Thumbnails.MICRO_KIND, options);
				} catch (Exception e) {
					// otherwise default image will be as main image of video
					// for use of correct icon
					if (type.contains("3gp")) {
						bitmap = ((BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_attachment_audio)).getBitmap();
						attachment.setType("audio/*"); // set correct type for
														// attachment
														// representation
					} else {
						bitmap = ((BitmapDrawable) getResources().getDrawable(
								R.drawable.ic_attachment_file)).getBitmap();
					}
				}

				// other icon for other type of files
			} else {
				bitmap = ((BitmapDrawable) getResources().getDrawable(
						R.drawable.ic_attachment_file)).getBitmap();
			}

			addAttachmentThumbnail(bitmap);
		}
	}

	/**
	 * Connect todo list's list to UI
	 * 
	 * @param todo
	 *            Is current todo list
	 */
	private void connectTodoList(Todo todo) {
		LinearLayout container = (LinearLayout) findViewById(R.id.notereading_todo_container);
		container.setVisibility(View.VISIBLE);
		TodoList todoList = new TodoList(this, todo, false);
		container.addView(todoList);
	}

	/**
	 * Add thumbnail to attachments glued toolbar
	 * 
	 * @param thumbnail
	 *            Pre cached thumbnail bitmap
	 */
	private void addAttachmentThumbnail(Bitmap thumbnail) {
		final LinearLayout attachmentContainer = (LinearLayout) findViewById(R.id.noteAttachmentContainer);

		// Container is inside ScrollView it must be hidden too
		final View scrollWrapper = (View) attachmentContainer.getParent();

		final ImageView imgAttachment = (ImageView) LayoutInflater.from(
				getApplicationContext()).inflate(R.layout.attachment,
				attachmentContainer, false);

		imgAttachment.setImageBitmap(thumbnail);
		imgAttachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Get attachment list of this note
				List<Attachment> attachments = mCurrentNote.getAttachments();

				// Retrieve what attachment to open
				Attachment attachment = attachments
						.get(attachmentContainer.indexOfChild(v));

				// obtain uri of the content
				Uri uri = attachment.getUri();

				// obtain content type
				String type = attachment.getType();

				// Passing to open with all possible editors
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, type);

				startActivity(intent);

			}

		});

		attachmentContainer.addView(imgAttachment);
		// Show attachments bar
		scrollWrapper.setVisibility(View.VISIBLE);
	}

	@Override
	public void onShareClicked() {
		new ShareHelper(this).shareNote(mCurrentNote);
	}

	@Override
	public void onDiscussClicked() {
		new ShareHelper(this).discussNote(mCurrentNote);
	}

	@Override
	public void onEditClicked() {
		Intent intent = new Intent(getApplicationContext(),
				NoteCreationActivity.class);
		intent.putExtra(Note.class.getName(), mCurrentNote);
		startActivityForResult(intent, 4);
	}

	@Override
	public void onReminderClicked() {
		Intent intent = new Intent(getApplicationContext(),
				NoteCreationActivity.class);
		intent.putExtra(Note.class.getName(), mCurrentNote);
		intent.putExtra("noteType",
				"ua.renlalix.deepmemonoteTypeReminder");
		startActivityForResult(intent, 4);
	}

	/**
	 * Open map for see location where this note has been placed
	 */
	@Override
	public void onLocationClicked() {
		if (mCurrentNote.getCoordinates() != null) {
			Intent intent = new Intent(getApplicationContext(), GeoNoteActivity.class);
			intent.putExtra(Coordinates.class.getName(), mCurrentNote.getCoordinates());
			startActivity(intent);
		}
	}
}
