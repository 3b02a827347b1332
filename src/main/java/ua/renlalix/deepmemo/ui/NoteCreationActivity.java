package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.Todo;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.vk.VkSession;
import ua.renlalix.deepmemo.ui.controller.MediaUtils;
import ua.renlalix.deepmemo.util.DateTimeUtils;
import ua.renlalix.deepmemo.util.LocationUtils;

import yuku.iconcontextmenu.IconContextMenu;

public class NoteCreationActivity extends Activity implements NoteCreationToolbar.AttachmentsPicker {
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; they only need to differ from
     * each other and from any id the superclass handles.
     */
    private static final int DATE_DIALOG_ID = 0;
    private static final int TIME_DIALOG_ID = 1;
    private EditText mEtTitle;
    private EditText mEtText;
    private CheckBox mChType;
    /**
     * The menu opened by onFileClicked; its entries are handled in connectAttachmentPicker.
     */
    private IconContextMenu mAttachmentPicker;
    private IconContextMenu mFilePicker;
    /**
     * Launches the capture activities and keeps the output Uris the process methods fall back to;
     * it is parcelled into the saved state so a recreated activity can still ask it for those
     * Uris.
     */
    private MediaUtils mMediaUtils;
    /**
     * Kept in the same order as the thumbnails in noteAttachmentContainer, which
     * addAttachmentThumbnail's removal handler depends on.
     */
    private List<Attachment> mAttachments;
    private LinearLayout mCalendarContainer;
    private Button mCalendarDate;
    private Button mCalendarTime;
    private LinearLayout mTodoContainer;
    private TodoList mTodoList;
    /**
     * Built in showCalendarOptions and read by onCreateDialog, so showCalendarOptions must run
     * before either picker is first shown.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private TimePickerDialog.OnTimeSetListener mTimeSetListener;
    /**
     * Non-null once onCreate has run; for new notes saveNote replaces it with what NoteDAO.insert
     * returns.
     */
    private Note mCurrentNote;
    /**
     * True when no Note extra was given; chooses insert or update in saveNote and makes the time
     * picker start at the current time.
     */
    private boolean mIsNewNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle means the activity is being recreated, so the state from onSaveInstanceState is
        // used and the intent is not parsed again, keeping edits and attachments made since
        // launch.
        if (savedInstanceState != null) {
            mAttachments = savedInstanceState.getParcelableArrayList(Attachment.class.getName());
            mCurrentNote = savedInstanceState.getParcelable(Note.class.getName());
            mIsNewNote = savedInstanceState.getBoolean("ua.renlalix.deepmemoisNewNote");
            mMediaUtils = savedInstanceState.getParcelable("ua.renlalix.deepmemomediautils");
        } else {
            // An existing note from the caller: mIsNewNote stays false and the note's attachments
            // become the working list.
            mCurrentNote = getIntent().getParcelableExtra(Note.class.getName());
            if (mCurrentNote != null) {
                mAttachments = mCurrentNote.getAttachments();
            } else {
                mIsNewNote = true; //surely, it's new note
                Bundle extras = getIntent().getExtras();
                String action = getIntent().getAction();
                // Share intents fill the note from the subject, or the title when the subject is
                // empty, and the text; any other intent without a Note leaves mCurrentNote null
                // here, and it gets a blank Note below.
                if (((Intent.ACTION_SEND.equals(action)) || (Intent.ACTION_SEND_MULTIPLE.equals(action)))
                        && (extras != null && !extras.isEmpty())) {
                    mCurrentNote = new Note();
                    String title = extras.getString(Intent.EXTRA_SUBJECT);
                    if (title == null || title.length() == 0) {
                        title = extras.getString(Intent.EXTRA_TITLE);
                    }
                    String text = extras.getString(Intent.EXTRA_TEXT);

                    mCurrentNote.setTitle(title);
                    mCurrentNote.setText(text);

                    // Shared text starting with "http", such as a shared link, is also stored as
                    // the note's source.
                    if (text != null && text.startsWith("http")) {
                        mCurrentNote.setSource(text);
                    }

                    mAttachments = new ArrayList<Attachment>();
                    // ACTION_SEND carries one Uri in EXTRA_STREAM and ACTION_SEND_MULTIPLE a list
                    // of them; each becomes an Attachment, and connectUI later draws their
                    // thumbnails through connectAttachmentsBar.
                    if (extras.containsKey(Intent.EXTRA_STREAM) && action.equals(Intent.ACTION_SEND)) {
                        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                        mAttachments.add(new Attachment(uri, this));
                    } else if (extras.containsKey(Intent.EXTRA_STREAM) && action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        List<Uri> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                        for (Uri uri : uris) {
                            mAttachments.add(new Attachment(uri, this));
                        }
                    }
                }
            }
        }

        // Defaults so that the rest of the class can rely on a non-null note, attachment list and
        // MediaUtils.
        if (mCurrentNote == null) {
            mCurrentNote = new Note();
        }
        if (mAttachments == null) {
            mAttachments = new ArrayList<Attachment>();
        }
        if (mMediaUtils == null) {
            mMediaUtils = new MediaUtils(this);
        }

        // Must run before the noteType handling, which uses mTodoContainer, and before
        // showCalendarOptions, which uses mCalendarContainer and mChType.
        connectUI(mCurrentNote);

        // A recreated activity gets the same intent back, so blanking the extra after reading it
        // stops the same capture or picker from starting a second time.
        String noteType = getIntent().getStringExtra("noteType");
        getIntent().putExtra("noteType", "");
        // Only new notes start a flow automatically; with an empty or unknown type the user gets
        // the autosave toast and the keyboard is forced up for typing.
        if (mIsNewNote) {
            if ("ua.renlalix.deepmemonoteTypeAudio".equals(noteType)) {
                if (mMediaUtils == null) {
                    mMediaUtils = new MediaUtils(this);
                }
                mMediaUtils.takeVoice();
            } else if ("ua.renlalix.deepmemonoteTypePhoto".equals(noteType)) {
                // An IllegalStateException from takePhoto is reported with the no-SD-card message
                // instead of ending the activity.
                try {
                    if (mMediaUtils == null) {
                        mMediaUtils = new MediaUtils(this);
                    }
                    mMediaUtils.takePhoto();
                } catch (IllegalStateException e) {
                    Toast.makeText(this, R.string.notification_noSDcard, Toast.LENGTH_LONG).show();
                }
            } else if ("ua.renlalix.deepmemonoteTypePaint".equals(noteType)) {
                if (mMediaUtils == null) {
                    mMediaUtils = new MediaUtils(this);
                }
                mMediaUtils.takePaint();
            } else if ("ua.renlalix.deepmemonoteTypeVideo".equals(noteType)) {
                if (mMediaUtils == null) {
                    mMediaUtils = new MediaUtils(this);
                }
                mMediaUtils.takeVideo();
            } else if ("ua.renlalix.deepmemonoteTypeTodo".equals(noteType)) {

                mTodoContainer.setVisibility(View.VISIBLE);
                if (mTodoList == null) {
                    showTodoList(new Todo());
                }
            } else if ("ua.renlalix.deepmemonoteTypeReminder".equals(noteType)) {

            } else {
                Toast.makeText(getApplicationContext(), R.string.notification_noteAutosave, Toast.LENGTH_SHORT).show();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        // This check sits outside the mIsNewNote block, so a reminder type also opens the reminder
        // panel and date picker when an existing note is edited.
        if ("ua.renlalix.deepmemonoteTypeReminder".equals(noteType)) {
            showCalendarOptions();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key onCreate already read, so mMediaUtils holds the saved copy before the
        // superclass restores the view state.
        mMediaUtils = savedInstanceState.getParcelable("ua.renlalix.deepmemomediautils");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("ua.renlalix.deepmemomediautils", mMediaUtils);
        // The cast needs mAttachments to be an ArrayList; onCreate builds ArrayLists, while other
        // values come from Note.getAttachments and AttachmentDAO.insert.
        outState.putParcelableArrayList(Attachment.class.getName(), (ArrayList<Attachment>) mAttachments);
        outState.putParcelable(Note.class.getName(), mCurrentNote);
        outState.putBoolean("ua.renlalix.deepmemoisNewNote", mIsNewNote);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        // Saving here covers every way the screen closes through finish, including the save button
        // and the default back-key handling.
        saveNote();

        // Location updates are switched off only after saveNote, which may read the current
        // coordinates; onPause switches them off too.
        LocationUtils.getInstance(this).requestLocationUpdates(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both pickers start from the stored reminder time, or from now when there is none.
        // Dialogs shown through showDialog are created once per id and then reused, so these
        // starting values apply only the first time each picker opens.
        Dialog dialog = null;
        Calendar c = Calendar.getInstance();
        if (mCurrentNote != null && mCurrentNote.getReminderTime() != 0) {
            c.setTimeInMillis(mCurrentNote.getReminderTime());
        }
        switch (id) {
            case DATE_DIALOG_ID:
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                //Default values for zero-date
                if (mDay == 1 && mMonth == 0 && mYear == 1970) {
                    c = Calendar.getInstance();
                    mYear = c.get(Calendar.YEAR);
                    mMonth = c.get(Calendar.MONTH);
                    mDay = c.get(Calendar.DAY_OF_MONTH);
                }
                dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
                break;

            case TIME_DIALOG_ID:
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);
                // A new note's time picker always starts at the current hour and minute, even when
                // a reminder time is already set.
                if (mIsNewNote) {
                    c = Calendar.getInstance();
                    mHour = c.get(Calendar.HOUR_OF_DAY);
                    mMinute = c.get(Calendar.MINUTE);
                }
                // The final true selects the 24-hour layout, matching the H:MM text that
                // updateTime writes.
                dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_creation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_preferences:
                startActivity(new Intent(getApplicationContext(), Preferences.class));
                break;
            default:
                // Do nothing
                break;
        }
        // Every item counts as handled, including ids this switch ignores.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The toast and the forced keyboard appear for every result, cancelled ones included;
        // attachment handling below runs only on RESULT_OK.
        Toast.makeText(getApplicationContext(), R.string.notification_noteAutosave, Toast.LENGTH_SHORT).show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        switch (requestCode) {
            case MediaUtils.PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    processPhoto(data);
                }
                break;
            case MediaUtils.VIDEO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    processVideo(data);
                }
                break;
            case MediaUtils.VOICE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    processVoice(data);
                }
                break;
            case MediaUtils.PAINT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    processPaint(data);
                }
                break;
            case MediaUtils.FILE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    processFile(data);
                }
                break;
            case GeoActivity.GEO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    processGeo(data);
                }
                break;
        }
    }

    /**
     * Same steps as processPhoto, including the fallback to getPhotoUri, but the type is
     * overwritten with "paint", which saveNote uses to give a single paint attachment its own
     * title.
     */
    private void processPaint(Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        // When the returning activity gives no intent or no Uri, the Uri MediaUtils chose before
        // launching it is used instead.
        if (uri == null) {
            uri = mMediaUtils.getPhotoUri();
        }

        if (uri != null) {
            Attachment attachment = new Attachment(uri, mMediaUtils);
            attachment.setType("paint");
            mAttachments.add(attachment);

            // The Uri must end in a numeric MediaStore id: ".../images/media/42" gives 42, used to
            // fetch the micro thumbnail. An inSampleSize of 2 asks the decoder for half the width
            // and half the height.
            long id = Long.parseLong(uri.getLastPathSegment());
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bmThumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, options);
            addAttachmentThumbnail(bmThumbnail);
        }
    }

    /**
     * Adds a camera photo as an attachment with the type the Attachment constructor gives it, then
     * shows its MediaStore micro thumbnail.
     */
    private void processPhoto(Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            uri = mMediaUtils.getPhotoUri();
        }

        if (uri != null) {
            Attachment attachment = new Attachment(uri, mMediaUtils);
            mAttachments.add(attachment);

            long id = Long.parseLong(uri.getLastPathSegment());
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bmThumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, options);
            addAttachmentThumbnail(bmThumbnail);
        }
    }

    /**
     * Same as processPhoto, but the fallback Uri and the thumbnail come from the video side of
     * MediaUtils and MediaStore.
     */
    private void processVideo(Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            uri = mMediaUtils.getVideoUri();
        }

        if (uri != null) {
            Attachment attachment = new Attachment(uri, mMediaUtils);
            mAttachments.add(attachment);

            long id = Long.parseLong(uri.getLastPathSegment());
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bmThumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
                    MediaStore.Video.Thumbnails.MICRO_KIND, options);
            addAttachmentThumbnail(bmThumbnail);
        }
    }

    /**
     * Voice clips get the stock audio icon instead of a MediaStore thumbnail, so their Uri needs
     * no numeric id.
     */
    private void processVoice(Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            uri = mMediaUtils.getVoiceUri();
        }

        if (uri != null) {
            Attachment attachment = new Attachment(uri, mMediaUtils);
            String type = attachment.getType();
            if (type == null || !type.contains("audio")) {
                attachment.setType("audio/*");
            }
            mAttachments.add(attachment);

            Bitmap thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio))
                    .getBitmap();
            addAttachmentThumbnail(thumbnail);
        }
    }

    /**
     * Sorts a picked file by a substring of its type and picks a thumbnail: a MediaStore thumbnail
     * when one can be read, otherwise a stock icon. Because it runs only on RESULT_OK, the intent
     * is expected to hold the picked Uri.
     */
    private void processFile(Intent data) {
        Uri uri = data.getData();
        Bitmap thumbnail;

        if (uri != null) {
            Attachment attachment = new Attachment(uri, mMediaUtils);
            String type = attachment.getType();
            if (type == null) {
                attachment.setType("application/*");
            } else if (type.contains("application")) {
                attachment.setType(type);
            }
            mAttachments.add(attachment);

            type = attachment.getType();
            if (type.contains("image")) {
                try {
                    long id = Long.parseLong(uri.getLastPathSegment());
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, options);
                } catch (Exception e) {
                    if (type.contains("jpg") || type.contains("png")) {
                        attachment.setType("image/*");
                    }
                    thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file))
                            .getBitmap();
                }
            } else if (type.contains("audio")) {
                thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio)).getBitmap();
            } else if (type.contains("video")) {
                try {
                    long id = Long.parseLong(uri.getLastPathSegment());
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, options);
                } catch (Exception e) {
                    // A 3gp file that yields no video thumbnail is handled as an audio recording,
                    // in both its icon and its stored type.
                    if (type.contains("3gp")) {
                        thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio))
                                .getBitmap();
                        attachment.setType("audio/*");
                    } else {
                        thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file))
                                .getBitmap();
                    }
                }
            } else {
                thumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file)).getBitmap();
            }
            //File or error
            addAttachmentThumbnail(thumbnail);
        }
    }

    private void processGeo(Intent data) {
        // GeoActivity returns the chosen Coordinates under this key; saveNote keeps them because
        // it fills in coordinates only when they are null.
        Coordinates coordinates = data.getParcelableExtra("ua.renlalix.deepmemolocation");
        mCurrentNote.setCoordinates(coordinates);
    }

    /**
     * Inflates the layout and fills the views from the note; it reads mAttachments, mCurrentNote
     * and mIsNewNote, so onCreate sets those first.
     */
    private void connectUI(Note note) {
        setContentView(R.layout.notecreation_activity);

        // The toolbar object is not kept; the activity is handed to it, and its toolbar callbacks
        // are the on...Clicked methods below.
        new NoteCreationToolbar(this);

        mEtTitle = (EditText) findViewById(R.id.toolbarTitle);
        mEtText = (EditText) findViewById(R.id.noteText);
        // Focus goes to the body, so the keyboard that onCreate opens types into the note text.
        mEtText.requestFocus();

        if (note != null) {
            mEtTitle.setText(note.getTitle());
            mEtText.setText(note.getText());
        }

        connectAccessCheckbox();
        connectAttachmentsBar(mAttachments);

        mCalendarContainer = (LinearLayout) findViewById(R.id.notecreation_calendar_container);
        // A stored reminder reopens the reminder panel, and with it the date picker, as soon as
        // the screen is built.
        if (mCurrentNote.getReminderTime() != 0) {
            showCalendarOptions();
        }

        mTodoContainer = (LinearLayout) findViewById(R.id.notecreation_todo_container);
        if (!mIsNewNote && note.getTodoList() != null && !note.getTodoList().isEmpty()) {
            mTodoContainer.setVisibility(View.VISIBLE);
            showTodoList(note.getTodoList().get(0));
        }

        Button btnSave = (Button) findViewById(R.id.btnSaveNote);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish saves the note before closing, so this button is the explicit save.
                finish();
            }
        });

        connectAttachmentPicker();
    }

    private void connectAttachmentPicker() {
        mFilePicker = new IconContextMenu(this, R.menu.file_attachment_menu);
        mAttachmentPicker = new IconContextMenu(this, R.menu.attachment_menu);
        mAttachmentPicker.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
            public void onIconContextItemSelected(MenuItem item, Object info) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state before the chosen capture or
                // chooser is opened.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                switch (item.getItemId()) {
                    case R.id.menu_attach_photo:
                        try {
                            mMediaUtils.takePhoto();
                        } catch (IllegalStateException e) {
                            Toast.makeText(getApplicationContext(), R.string.notification_noSDcard, Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    case R.id.menu_attach_video:
                        mMediaUtils.takeVideo();
                        break;
                    case R.id.menu_attach_voice:
                        mMediaUtils.takeVoice();
                        break;
                    case R.id.menu_attach_paint:
                        mMediaUtils.takePaint();
                        break;
                    case R.id.menu_attach_file:
                        Intent intent = new Intent();
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(intent, getString(R.string.select_application_type)),
                                MediaUtils.FILE_REQUEST_CODE);
                        break;
                    default:
                        // DO nothing
                        break;
                }
            }
        });
    }

    /**
     * Draws one thumbnail per attachment in list order, so thumbnail indexes match list indexes
     * for the removal handler.
     */
    private void connectAttachmentsBar(List<Attachment> attachmentsList) {
        for (Attachment attachment : attachmentsList) {
            Bitmap bmThumbnail;
            Uri uri = attachment.getUri();
            String type = attachment.getType();

            // type must not be null. An image without a numeric id in the URI gets the file icon,
            // as in processFile.
            if (type.contains("image")) {
                try {
                    long id = Long.parseLong(uri.getLastPathSegment());
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    bmThumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, options);
                } catch (NumberFormatException e) {
                    bmThumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file))
                            .getBitmap();
                }
            } else if (type.contains("audio")) {
                bmThumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio))
                        .getBitmap();
            } else if (type.contains("video")) {
                try {
                    long id = Long.parseLong(uri.getLastPathSegment());
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    bmThumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
                            MediaStore.Video.Thumbnails.MICRO_KIND, options);
                } catch (Exception e) {
                    // As in processFile, a 3gp without a video thumbnail is shown and retyped as
                    // audio; the new type stays in mAttachments and is written on the next save.
                    if (type.contains("3gp")) {
                        bmThumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_audio))
                                .getBitmap();
                        attachment.setType("audio/*");
                    } else {
                        bmThumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file))
                                .getBitmap();
                    }
                }
            } else {
                bmThumbnail = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_attachment_file)).getBitmap();
            }
            addAttachmentThumbnail(bmThumbnail);
        }
    }

    /**
     * Appends one thumbnail to the attachment bar and makes the bar's parent visible.
     */
    private void addAttachmentThumbnail(final Bitmap bmThumbnail) {
        final LinearLayout attachmentContainer = (LinearLayout) findViewById(R.id.noteAttachmentContainer);
        final View scrollWrapper = (View) attachmentContainer.getParent(); // TODO: Find appropriate View
        ImageView imgAttachment = (ImageView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.attachment,
                attachmentContainer, false);
        imgAttachment.setImageBitmap(bmThumbnail);
        imgAttachment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The child index is used as the list index, which holds only while every
                // mAttachments entry has exactly one thumbnail added in the same order: with three
                // attachments, tapping the second removes entry 1 from both. The index is read
                // before the view is removed, while it is still valid.
                mAttachments.remove(attachmentContainer.indexOfChild(v));
                attachmentContainer.removeView(v);
                // The bar is hidden once the last thumbnail goes and shown again by the next
                // addition.
                if (attachmentContainer.getChildCount() == 0) {
                    scrollWrapper.setVisibility(View.GONE);
                }
            }
        });
        attachmentContainer.addView(imgAttachment);
        scrollWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * The checkbox marks the note public. It cannot stay checked unless Facebook or Twitter
     * sharing is enabled or a VK access token exists; otherwise it is unchecked and a dialog
     * offers to open Preferences.
     */
    private void connectAccessCheckbox() {
        mChType = (CheckBox) findViewById(R.id.noteType);
        mChType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserCredentials cr = new UserCredentials(getApplicationContext());
                VkSession vkSession = new VkSession(getApplicationContext());
                if (!cr.isFacebookShare() && !cr.isTwitterShare() && !vkSession.hasAccessToken()) {
                    buttonView.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(NoteCreationActivity.this);
                    builder.setTitle(R.string.notification_sync);
                    builder.setMessage(R.string.notification_noAccountsConnected);
                    builder.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NoteCreationActivity.this.startActivity(new Intent(getApplicationContext(),
                                    Preferences.class));
                        }
                    });

                    builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog ad = builder.create();
                    ad.show();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
    }

    /**
     * Shows the reminder panel in place of the public checkbox, then opens the date picker. Both
     * listeners share Calendar c, seeded with the current reminder time, so a date pick keeps the
     * chosen hour and minute, a time pick keeps the chosen day, and each pick writes the combined
     * value to the note at once.
     */
    private void showCalendarOptions() {
        final Calendar c = Calendar.getInstance();
        long reminderTime = mCurrentNote.getReminderTime();
        c.setTimeInMillis(reminderTime);

        mChType.setVisibility(View.GONE);

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar.set with year, month and day leaves hour and minute as they were;
                // monthOfYear is zero-based like Calendar.MONTH.
                c.set(year, monthOfYear, dayOfMonth);
                mCurrentNote.setReminderTime(c.getTimeInMillis());
                updateDate(c.getTimeInMillis());
            }
        };

        mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                mCurrentNote.setReminderTime(c.getTimeInMillis());
                updateTime(c.getTimeInMillis());
            }
        };

        mCalendarContainer.setVisibility(View.VISIBLE);
        mCalendarDate = (Button) findViewById(R.id.notecreation_calendar_date);
        mCalendarTime = (Button) findViewById(R.id.notecreation_calendar_time);
        mCalendarDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });

        mCalendarTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });

        // With no reminder yet, the buttons keep their layout text until a date or time is picked.
        if (reminderTime != 0) {
            updateDate(reminderTime);
            updateTime(reminderTime);
        }

        showDialog(DATE_DIALOG_ID);
    }

    private void hideCalendarOptions() {
        // Zero means no reminder: saveNote then creates no calendar event and connectUI does not
        // reopen the panel.
        mCurrentNote.setReminderTime(0);
        mCalendarContainer.setVisibility(View.GONE);
        mChType.setVisibility(View.VISIBLE);
    }

    private void updateDate(long reminderTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(reminderTime);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and indexes weekdays directly, so
        // that array needs eight entries with index 0 unused. Month is zero-based, hence the +1:
        // day 5 of Calendar.MARCH prints as "5.3." followed by the year.
        String day_of_week = DateTimeUtils.weekdays[c.get(Calendar.DAY_OF_WEEK)];
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        mCalendarDate.setText(day_of_week + ", " + day + "." + (month + 1) + "." + year);
    }

    private void updateTime(long reminderTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(reminderTime);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        String strMinute;
        // Minutes are zero-padded and hours are not: 9 h 5 min gives "9:05", 14 h 30 min gives
        // "14:30".
        if (minute < 10) {
            strMinute = "0" + String.valueOf(minute);
        } else {
            strMinute = String.valueOf(minute);
        }
        mCalendarTime.setText(hour + ":" + strMinute);
    }

    /**
     * Opens a calendar app's event editor filled in from the note; the event gets the title, or
     * the text when the title is empty, with the text as description.
     */
    private void createCalendarEvent() {
        long eventStartInMillis = mCurrentNote.getReminderTime();
        long eventEndInMillis = eventStartInMillis + 30 * DateUtils.MINUTE_IN_MILLIS; // by default - 30 min event 

        // The end is the start plus 1,800,000 ms, so a start of 1,000,000 ms ends at 2,800,000 ms.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        String title = mCurrentNote.getTitle();
        if (title == null || title.length() == 0) {
            intent.putExtra("title", mCurrentNote.getText());
        } else {
            intent.putExtra("title", mCurrentNote.getTitle());
        }

        intent.putExtra("description", mCurrentNote.getText());
        intent.putExtra("beginTime", eventStartInMillis);
        intent.putExtra("endTime", eventEndInMillis);

        try {
            // When no activity handles this event type, ActivityNotFoundException is caught and a
            // toast shown instead.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.err_calendar_load, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs from finish, so the note is written just before the activity closes; the fields are
     * trimmed, so whitespace-only input counts as empty.
     */
    public void saveNote() {
        String title = mEtTitle.getText().toString().trim();
        String text = mEtText.getText().toString().trim();
        Todo todo = null;
        if (mTodoList != null) {
            todo = mTodoList.getTodo();
            // A list started in this editor is not on the note yet.
            if (!todo.getItems().isEmpty() && !mCurrentNote.getTodoList().contains(todo)) {
                mCurrentNote.getTodoList().add(todo);
            }
        }
        boolean isPublic;

        // The public flag mirrors the checkbox, which connectAccessCheckbox leaves checked only
        // while an account is connected.
        if (mChType.isChecked()) {
            isPublic = true;
        } else {
            isPublic = false;
        }

        // With nothing typed, attached or listed, nothing is written and no result is set, so the
        // caller gets the default RESULT_CANCELED; only the closing animation is chosen.
        if (title.length() == 0 && text.length() == 0 && mAttachments.isEmpty()
                && (todo == null || todo.getItems().isEmpty())) {
            overridePendingTransition(R.anim.stub, R.anim.scale_to_center);
        } else {
            Intent data = new Intent();
            NoteAttachmentJoinDAO noteAttachmentJoinDAO = new NoteAttachmentJoinDAO(getApplicationContext());
            AttachmentDAO attachmentDAO = new AttachmentDAO(getApplicationContext());

            // A typed title wins. Otherwise a single attachment names the note by its type,
            // checked as audio, paint, image, then video, and any other single type keeps the
            // note's current title. Two or more attachments use the files title, and no
            // attachments also keep the current title.
            if (title.length() > 0) {
                mCurrentNote.setTitle(title);
            } else if (mAttachments != null && mAttachments.size() == 1) {
                Attachment attachment = mAttachments.get(0);
                String type = attachment.getType();
                if (type.contains("audio")) {
                    mCurrentNote.setTitle(getString(R.string.newNote_audioNote));
                } else if (type.contains("paint")) {
                    mCurrentNote.setTitle(getString(R.string.newNote_photoPaint));
                } else if (type.contains("image")) {
                    mCurrentNote.setTitle(getString(R.string.newNote_photoNote));
                } else if (type.contains("video")) {
                    mCurrentNote.setTitle(getString(R.string.newNote_videoNote));
                }
            } else if (mAttachments != null && mAttachments.size() > 1) {
                mCurrentNote.setTitle(getString(R.string.newNote_filesNote));
            }

            // Empty text leaves whatever text the note already holds.
            if (text.length() > 0) {
                mCurrentNote.setText(text);
            }
            mCurrentNote.setPublic(isPublic);
            mCurrentNote.setEditionTimeToNow();

            if (mIsNewNote) {
                // Only new notes get a creation time; both branches fill in the current location
                // only when the note has no coordinates yet.
                mCurrentNote.setCreationTimeToNow();

                // New notes and existing notes take the current coordinates only when none are
                // stored, so a location set through GeoActivity is kept.
                if (mCurrentNote.getCoordinates() == null) {
                    Coordinates coordinates = LocationUtils.getInstance(this).getCurrentCoordinates(true, "");
                    mCurrentNote.setCoordinates(coordinates);
                }

                // The note returned by insert replaces mCurrentNote, so the attachment links below
                // and the result intent use that returned note.
                mCurrentNote = new NoteDAO(getApplicationContext()).insert(mCurrentNote);
            } else {
                if (mCurrentNote.getCoordinates() == null) {
                    Coordinates coordinates = LocationUtils.getInstance(this).getCurrentCoordinates(true, "");
                    mCurrentNote.setCoordinates(coordinates);
                }
                new NoteDAO(getApplicationContext()).update(mCurrentNote);
                // The note's attachment links and the listed attachments are deleted first, then
                // all current attachments are inserted and linked again below.
                noteAttachmentJoinDAO.deleteAttachments(mCurrentNote);
                attachmentDAO.delete(mAttachments);
            }

            // The list returned by AttachmentDAO.insert replaces mAttachments; it is stored on the
            // note, which goes back to the caller in the result intent.
            mAttachments = attachmentDAO.insert(mAttachments);
            noteAttachmentJoinDAO.insertAttachments(mCurrentNote, mAttachments);
            mCurrentNote.setAttachments(mAttachments);

            data.putExtra(Note.class.getName(), mCurrentNote);
            setResult(RESULT_OK, data);
            Toast.makeText(getApplicationContext(), R.string.notification_newNoteCreated, Toast.LENGTH_SHORT).show();

            // A set reminder opens the calendar editor on every save, for new and existing notes
            // alike.
            if (mCurrentNote.getReminderTime() != 0) {
                createCalendarEvent();
            }

            if (mIsNewNote) {
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }
    }

    @Override
    public void onFileClicked() {
        // Opens the capture and attachment menu built in connectAttachmentPicker.
        mAttachmentPicker.show();
    }

    @Override
    public void onLocationClicked() {
        Intent intent = new Intent(this, GeoActivity.class);
        // The chosen location comes back to onActivityResult and is stored by processGeo.
        startActivityForResult(intent, GeoActivity.GEO_REQUEST_CODE);
    }

    @Override
    public void onReminderClicked() {
        // isShown is false while the panel is gone, so a hidden panel reopens with a new date
        // picker and a visible one closes, clearing the reminder.
        if (mCalendarContainer.isShown()) {
            hideCalendarOptions();
        } else {
            showCalendarOptions();
        }
    }

    @Override
    public void onTodoClicked() {
        // Hiding only changes visibility; mTodoList stays, so its items are still saved.
        if (mTodoContainer.getVisibility() == View.VISIBLE) {
            mTodoContainer.setVisibility(View.GONE);
        } else {
            mTodoContainer.setVisibility(View.VISIBLE);

            if (mTodoList == null) {
                showTodoList(new Todo());
            }
        }
    }

    private void showTodoList(Todo todo) {
        // Any earlier list view is removed before the new one is added, so mTodoList always refers
        // to the list shown in the container.
        mTodoContainer.removeAllViews();
        mTodoList = new TodoList(this, todo, true);
        mTodoContainer.addView(mTodoList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates run only while the activity is in front; onResume turns them back on.
        LocationUtils.getInstance(this).requestLocationUpdates(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationUtils.getInstance(this).requestLocationUpdates(true);
    }
}
