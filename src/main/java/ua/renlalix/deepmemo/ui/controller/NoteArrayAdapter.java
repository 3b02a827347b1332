package ua.renlalix.deepmemo.ui.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.TodoItem;
import ua.renlalix.deepmemo.util.DateTimeUtils;

public class NoteArrayAdapter extends ArrayAdapter<Note> {

	/**
	 * Builds and launches the share chooser when a row's share view is tapped.
	 */
	private ShareHelper mShareHelper; 
	
	/**
	 * Backing list read directly by getCount, getItem and getView. The ArrayAdapter's own storage
	 * stays empty because super is called without items, so these overrides are what the list
	 * uses.
	 */
	private List<Note> mNoteList;
	private LayoutInflater mInflater;
	private DateTimeUtils mDateTime;

	/**
	 * Reassigned for each attachment in getView before that attachment's view is added.
	 * addPhotoVideoThumbnail reads this field, so it must be set first, and each view keeps the
	 * listener that was current when it was attached.
	 */
	private View.OnClickListener attachmentClickListener;

	/**
	 * Shared formatter for reminder times: day.month.year, then hour:minute on a 24-hour clock.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");  
	
	public NoteArrayAdapter(Context context, List<Note> notes) {
		// Resource id 0 is passed because getView inflates its own layout, and no items are passed
		// because the list is held in mNoteList.
		super(context, 0);

		mNoteList = notes;

		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateTime = DateTimeUtils.getInstance(context);
		mShareHelper = new ShareHelper(getContext());
	}

	@Override
	public int getCount() {
		// Returns 0 instead of failing when the adapter was built with a null list.
		int count = 0;

		try {
			count = mNoteList.size();
		} catch (NullPointerException e) {
		}
		return count;
	}

	@Override
	public Note getItem(int position) {
		return mNoteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id points at a different note once the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A new row is inflated and its children are looked up once. A recycled row reuses the
		// holder from its tag, so the values set below replace whatever the row showed for an
		// earlier note.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.note_listrow, null);

			holder = new ViewHolder();

			holder.attachmentContainerH = (ViewGroup) convertView.findViewById(R.id.noteAttachmentContainerH);
			holder.attachmentContainerV = (ViewGroup) convertView.findViewById(R.id.noteAttachmentContainerV);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.noteTitle);
			holder.tvText = (TextView) convertView.findViewById(R.id.noteText);
			holder.tvTime = (TextView) convertView.findViewById(R.id.noteTime);
			holder.noteGeoLayout = (LinearLayout) convertView.findViewById(R.id.noteGeoLayout);
			holder.tvGeo = (TextView) convertView.findViewById(R.id.textNoteGeo);
			holder.ivShare = convertView.findViewById(R.id.noteShare);
			holder.imgNoteSec    = (ImageView)convertView.findViewById(R.id.imgNoteSec);
			holder.noteTodoContainer = (LinearLayout) convertView.findViewById(R.id.noteTodoContainer);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Note note = mNoteList.get(position);
		List<Attachment> attachments = note.getAttachments();

		// Clearing both containers drops views left from the note this recycled row showed before.
		holder.attachmentContainerH.removeAllViews();
		holder.attachmentContainerV.removeAllViews();

		if (attachments == null || attachments.size() == 0) {
			holder.attachmentContainerH.setVisibility(View.GONE);
		} else {
			for (Attachment attachment : attachments) {

				ImageView imvThumbnail = (ImageView) mInflater.inflate(R.layout.attachment_thumbnail_large, holder.attachmentContainerH, false);

				String type = attachment.getType();
				String intentType;

				if ((type != null) && (type.contains("audio"))
						&& (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					/* audio attachments are opened with a "video/*" intent type
					 * on API levels above 14
					 */
					intentType = "video/*";

				} else if ((type != null) && (type.equals("paint"))) {
					intentType = "image/*";
				} else {
					intentType = type;
				}

				final Uri uri = attachment.getUri();
				// Copied into final locals so the anonymous listener can capture them.
				final String mimeType = intentType;
				attachmentClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, mimeType);
						getContext().startActivity(intent);
					}
				};
				
				// Both image and paint types get a MediaStore image thumbnail. Here paint is
				// matched with contains, while the intent type above matches it with equals.
				if ((type != null) && (type.contains("image") || (type.contains("paint")))) {

					Bitmap thumbnail;
					// The uri's last segment is read as a numeric media id; a file name instead
					// gets the file icon.
					try {
						long fileId = Long.parseLong(uri.getLastPathSegment());

						BitmapFactory.Options options=new BitmapFactory.Options();
						// inSampleSize 2 asks for half the width and height, which is a quarter of
						// the pixels.
						options.inSampleSize = 2;

						// Fetches the small MICRO_KIND thumbnail for that media id from the
						// content resolver.
						thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),fileId,MediaStore.Images.Thumbnails.MICRO_KIND, options);
					} catch (NumberFormatException e) {
						thumbnail = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_attachment_file)).getBitmap();
					}

					addPhotoVideoThumbnail(holder, imvThumbnail, thumbnail);

				} else if ((type != null) && (type.contains("video"))) {

					// Video uris are parsed the same way but have no fallback, so this branch
					// assumes the last segment is a numeric id.
					long fileId = Long.parseLong(uri.getLastPathSegment());
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;

					Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(),
						fileId, MediaStore.Video.Thumbnails.MICRO_KIND, options);

					addPhotoVideoThumbnail(holder, imvThumbnail, thumbnail);

				} else if ((type != null) && (type.contains("audio"))) {
					// Audio is shown as a fixed label rather than a file name, in the vertical
					// container.
					TextView audioThumbnail = (TextView) mInflater.inflate(R.layout.attachment_audio, holder.attachmentContainerV, false);
					
					audioThumbnail.setText(getContext().getString(R.string.newNote_audioNote));
					audioThumbnail.setOnClickListener(attachmentClickListener);
					holder.attachmentContainerV.addView(audioThumbnail);
					holder.attachmentContainerV.setVisibility(View.VISIBLE);

				} else {
					TextView fileThumbnail = (TextView) mInflater.inflate(R.layout.attachment_file, holder.attachmentContainerV, false);
					// Other files are labelled with the last component of their file path.
					fileThumbnail.setText(new File (attachment.getFilePath()).getName());
					fileThumbnail.setOnClickListener(attachmentClickListener);
					holder.attachmentContainerV.addView(fileThumbnail);
					holder.attachmentContainerV.setVisibility(View.VISIBLE);
				}
			}
		}

		long reminderTime = note.getReminderTime();
		
		// A reminder time of 0 or less means there is no reminder. A positive value is epoch
		// milliseconds and is shown through dateFormat.
		if (reminderTime > 0) {
			TextView reminderThumbnail = (TextView) mInflater.inflate(R.layout.attachment_reminder, holder.attachmentContainerV, false);
			
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(reminderTime);
			
			reminderThumbnail.setText(dateFormat.format(c.getTime()));
			holder.attachmentContainerV.addView(reminderThumbnail);
			holder.attachmentContainerV.setVisibility(View.VISIBLE);
		}
		
		holder.noteTodoContainer.removeAllViews();
		
		if (note.getTodoList() != null && !note.getTodoList().isEmpty()) {
			holder.noteTodoContainer.addView(createTodoView(note.getTodoList().get(0)));
			holder.noteTodoContainer.setVisibility(View.VISIBLE);
		} else {
			holder.noteTodoContainer.setVisibility(View.GONE);
		}
		
		
		String text = note.getText();

		if (text != null && text.length() > 0) {
			holder.tvText.setText(text);
			holder.tvText.setVisibility(View.VISIBLE);
		} else {
			holder.tvText.setVisibility(View.GONE);
		}

		// The title falls back in this order: the note's own title, then the text if a reminder is
		// set, then a reminder label, then a no-title label. For example, no title, a reminder and
		// the text "Buy milk" give the title "Buy milk".
		String title = note.getTitle();

		if (title != null && title.length() > 0) {
			holder.tvTitle.setText(title);
		} else {
			if (reminderTime > 0 && (text != null && text.length() > 0)) {
				holder.tvTitle.setText(text);
			} else {
				if (reminderTime > 0) {
					holder.tvTitle.setText(R.string.newNote_reminder);
				} else {
					holder.tvTitle.setText(R.string.noteListFragment_noTitle);
				}
			}
		}
		
		// Hides the body view when the text equals the title view's current content.
		if (text != null && holder.tvTitle != null)
			if (text.equals(holder.tvTitle.getText()))
				holder.tvText.setVisibility(View.GONE);
		
		holder.tvTime.setText(mDateTime.getTimeDiffString(note.getEditionTime()));

		// A new listener is set on every bind, so a recycled row shares the note it shows now and
		// not an earlier one.
		holder.ivShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mShareHelper.shareNote(note);
			}
		});
		
		// The address row appears only when the address is non-null and non-empty.
		if (note.getCoordinates() != null && note.getCoordinates().getAddress() != null && note.getCoordinates().getAddress().length() > 0) {
			holder.tvGeo.setText(note.getCoordinates().getAddress());
			holder.noteGeoLayout.setVisibility(View.VISIBLE);
		} else {
			holder.noteGeoLayout.setVisibility(View.GONE);
		}

		if (note.isPublic())
	    	holder.imgNoteSec.setImageResource(R.drawable.un_lock);
	    else  
	    	holder.imgNoteSec.setImageResource(R.drawable.lock);

		return convertView;
	}
	
	private TableLayout createTodoView(Todo todo) {
		
		 TableLayout tbl = new TableLayout(getContext());

		 int count = 0;
		 
		 for (TodoItem item : todo.getItems()) {
			 if (count >= 2) {
				 break;
			 }
			 
			  TableRow row = new TableRow(getContext());
			  
			  CheckBox checkBox = new CheckBox(getContext());
			  checkBox.setButtonDrawable(R.drawable.checkbox);
			  checkBox.setBackgroundResource(R.drawable.checkbox_background);
	          checkBox.setChecked(item.isChecked());
	          // Disabled and unfocusable so the preview cannot change items and does not take
	          // focus from the list row.
	          checkBox.setEnabled(false);
	          checkBox.setFocusable(false);

	          // The checkbox column is 32 pixels wide and fills the row height.
	          row.addView(checkBox, 32, TableRow.LayoutParams.FILL_PARENT);

	          // create field
	          TextView textView = new TextView(getContext());
	          textView.setTextColor(Color.parseColor("#363636"));
	          textView.setTextSize(12);
	          textView.setText(item.getText());
	          textView.setMaxLines(2);
	          textView.setGravity(Gravity.CENTER_VERTICAL);

	          row.addView(textView, TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
	          
	          tbl.addView(row);
	          count++;
		 }
		 
		  // The empty view fills the first column, so "..." lines up with the item texts in the
		  // second column.
		  TableRow row = new TableRow(getContext());
		  
		  View emptyPlaceHolder = new View(getContext());
		  
	      row.addView(emptyPlaceHolder);

	      // create field
	      TextView textView = new TextView(getContext());
	      textView.setTextColor(Color.parseColor("#363636"));
	      textView.setTextSize(12);
	      textView.setText("...");
	      textView.setGravity(Gravity.TOP);

	      row.addView(textView);
	      tbl.addView(row);
			
		 return tbl;
	}

	/**
	 * Adds an image thumbnail to the horizontal container using the current
	 * attachmentClickListener, so callers must assign that field first.
	 */
	private void addPhotoVideoThumbnail (ViewHolder holder, ImageView imvThumbnail, Bitmap thumbnail) {
		imvThumbnail.setImageBitmap(thumbnail);
		imvThumbnail.setOnClickListener(attachmentClickListener);
		holder.attachmentContainerH.addView(imvThumbnail);
		holder.attachmentContainerH.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Holds a row's child views, which are found once when the row is inflated and kept in its
	 * tag.
	 */
	private class ViewHolder {
		ViewGroup attachmentContainerH;
		ViewGroup attachmentContainerV;
		
		TextView tvText;
		TextView tvTitle;
		TextView tvTime;
		TextView tvGeo;
		View ivShare;
		
		LinearLayout noteGeoLayout;
		
		ImageView imgNoteSec;
		
		LinearLayout noteTodoContainer;
	}
}
