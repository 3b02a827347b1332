/*
 * Walks the attachment flows of NoteCreationActivity from start to finish. It covers photo, video
 * and voice recorded by outside apps, a drawing made in PaintActivity, and images shared into the
 * app either as a media row or as a plain file. The test plays each outside app by inspecting the
 * intent the activity starts and answering through receiveResult. MediaStoreProvider, registered
 * under the media store authority, plays the system media database. Each test opens a new note
 * from the dashboard, attaches something, checks the thumbnail container, then saves and reads the
 * attachments back through NoteAttachmentJoinDAO to check their type and uri.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;

/**
 * Native graphics make Bitmap compress, decodeFile and getPixel work on real pixels, which the
 * paint test depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentNotesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The device's media store, which the host lacks: each inserted row gets a file path (by the
     * given MIME type or the collection), and its file can be opened for reading or writing.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Maps each row uri handed out by insert to its file path. Row ids are the number of rows
         * so far plus one, and rows are never removed, so ids start at 1 and never repeat within
         * one provider.
         */
        private final Map<Uri, String> mPaths = new HashMap<Uri, String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A caller that has already written a file passes its path in DATA; otherwise a path
            // is invented, as for the camera, which writes into the row only after it has been
            // inserted.
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            if (path == null) {
                String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
                // The extension comes from the MIME type if one is given, or else from the
                // collection in the uri: mp4 for video, 3gp for audio and jpg otherwise. For
                // example, the first insert into the images collection with no type gets
                // media1.jpg.
                String extension = mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                        : uri.getPath().contains("/video/") ? "mp4" : uri.getPath().contains("/audio/") ? "3gp" : "jpg";
                path = new File(getContext().getCacheDir(), "media" + (mPaths.size() + 1) + "." + extension).getPath();
            }
            // The id is computed before the put, so the invented file name and the row id share
            // the same number.
            Uri row = ContentUris.withAppendedId(uri, mPaths.size() + 1);
            mPaths.put(row, path);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the DATA column is offered, whatever projection is asked for, and an unknown
            // uri gives an empty cursor rather than null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (mPaths.containsKey(uri)) {
                cursor.addRow(new Object[]{mPaths.get(uri)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type is guessed from the path's extension, so a .png file reports image/png
            // regardless of its content.
            String path = mPaths.get(uri);
            return path == null ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The row's file is opened in the requested mode; parseMode("w") includes create, so
            // the camera's write can bring the file into being, while "r" needs it to exist
            // already.
            return ParcelFileDescriptor.open(new File(mPaths.get(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // AsyncTasks run inline so that loading and saving attachments finish before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new UserCredentials(ctx).setFirstLaunchFalse();
        // External storage reads as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under the media store authority routes every MediaStore uri that the app or
        // the test resolves to MediaStoreProvider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /** From the launcher to the dashboard, then its first new-note row: a new text note. */
    private NoteCreationActivity openNewNote() {
        DashboardActivity dashboard = Dashboard.start();
        ListView menu = Dashboard.page(dashboard, 1).getListView();
        // The click only records the intent that was started; building NoteCreationActivity from
        // that intent is left to the test.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Intent intent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NoteCreationActivity.class, intent).setup().get();
    }

    /** Opens the attachment menu from the toolbar and picks the item; returns the request it starts. */
    private static ShadowActivity.IntentForResult attach(NoteCreationActivity creation, int itemId) {
        creation.findViewById(R.id.toolbarFile).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Clicks the menu entry whose MenuItem id matches. If none matches, nothing is clicked and
        // the request returned is whatever was started last, or null.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        return shadowOf(creation).getNextStartedActivityForResult();
    }

    private static void writePicture(OutputStream out, Bitmap.CompressFormat format) throws IOException {
        // A 40x30 all-blue bitmap gives a decodable, non-blank image; the quality of 90 matters
        // only for JPEG.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.compress(format, 90, out);
        // The stream is closed here, which completes the file before any result is delivered, so
        // callers must not reuse it.
        out.close();
    }

    private Uri mediaRow(Uri collection, String fileName) throws IOException {
        File file = new File(ctx.getCacheDir(), fileName);
        // The file is written before the row exists and its path is passed in DATA, so the
        // provider keeps this name and extension, which later decide the MIME type reported for
        // the row.
        writePicture(new FileOutputStream(file), Bitmap.CompressFormat.PNG);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return ctx.getContentResolver().insert(collection, values);
    }

    /**
     * Picks the attachment menu's item, checks the app it starts, and returns as that app does: a
     * new row of the media collection with the recorded file; returns the row's uri.
     */
    private Uri recordWith(NoteCreationActivity creation, int itemId, String action, Uri collection,
            String fileName) throws IOException {
        ShadowActivity.IntentForResult recorder = attach(creation, itemId);
        // Checks that the menu item launched the right kind of app before answering on its behalf.
        assertEquals(action, recorder.intent.getAction());
        Uri row = mediaRow(collection, fileName);
        // The answer carries the row uri as its data, as a recorder that stored its own file
        // would; the photo case instead returns no data.
        shadowOf(creation).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(row));
        return row;
    }

    /** Saves the note and returns the attachments stored with it. */
    private static List<Attachment> saveAndFetchAttachments(NoteCreationActivity creation) {
        creation.findViewById(R.id.btnSaveNote).performClick();
        // Saving must finish the activity with RESULT_OK and return the saved note as a parcelable
        // extra keyed by Note's class name.
        assertEquals(Activity.RESULT_OK, shadowOf(creation).getResultCode());
        Note saved = shadowOf(creation).getResultIntent().getParcelableExtra(Note.class.getName());
        // Attachments are read back from the database by note, not from the activity's memory.
        return new NoteAttachmentJoinDAO(creation).fetchAttachments(saved);
    }

    private static void assertShown(NoteCreationActivity creation, int count) {
        View container = creation.findViewById(R.id.noteAttachmentContainer);
        assertEquals(count, ((ViewGroup) container).getChildCount());
        // The container's parent must be visible as well, so a filled container that stays hidden
        // fails.
        assertTrue(((View) container.getParent()).getVisibility() == View.VISIBLE);
    }

    @Test
    public void photoFromCameraBecomesStoredAttachment() throws Exception {
        NoteCreationActivity creation = openNewNote();
        ShadowActivity.IntentForResult camera = attach(creation, R.id.menu_attach_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera writes the picture into the row it was given and returns no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT is the row the activity inserted before launching the camera; the JPEG
        // reaches it through MediaStoreProvider.openFile in write mode.
        writePicture(ctx.getContentResolver().openOutputStream(output), Bitmap.CompressFormat.JPEG);
        // With null data the activity has to find the photo through the output row it kept, not
        // through the result.
        shadowOf(creation).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertShown(creation, 1);
        View thumbnail = ((ViewGroup) creation.findViewById(R.id.noteAttachmentContainer)).getChildAt(0);
        // A non-null drawable shows that the thumbnail was decoded from the written JPEG.
        assertNotNull(((ImageView) thumbnail).getDrawable());
        List<Attachment> stored = saveAndFetchAttachments(creation);
        assertEquals(1, stored.size());
        // The provider reports types by the extension of the path it holds, so image/jpeg here
        // depends on the row having a jpg path.
        assertEquals("image/jpeg", stored.get(0).getType());
        assertEquals(output, stored.get(0).getUri());
    }

    @Test
    public void videoFromCameraBecomesStoredAttachment() throws Exception {
        NoteCreationActivity creation = openNewNote();
        Uri clip = recordWith(creation, R.id.menu_attach_video, MediaStore.ACTION_VIDEO_CAPTURE,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4");

        assertShown(creation, 1);
        List<Attachment> stored = saveAndFetchAttachments(creation);
        // clip.mp4 actually holds PNG bytes, so video/mp4 can only come from the file name or the
        // collection, not from the content.
        assertEquals("video/mp4", stored.get(0).getType());
        assertEquals(clip, stored.get(0).getUri());
    }

    @Test
    public void voiceFromRecorderBecomesStoredAttachment() throws Exception {
        NoteCreationActivity creation = openNewNote();
        Uri voice = recordWith(creation, R.id.menu_attach_voice, MediaStore.Audio.Media.RECORD_SOUND_ACTION,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "voice.amr");

        assertShown(creation, 1);
        List<Attachment> stored = saveAndFetchAttachments(creation);
        // Only an audio type is required; the exact subtype is left to the MIME table that maps
        // .amr.
        assertTrue(stored.get(0).getType().contains("audio"));
        assertEquals(voice, stored.get(0).getUri());
    }

    @Test
    public void drawingComesBackAsPaintAttachment() {
        NoteCreationActivity creation = openNewNote();
        ShadowActivity.IntentForResult paintRequest = attach(creation, R.id.menu_attach_paint);
        // The paint request is replayed into a real PaintActivity, and idling the main looper runs
        // its posted setup work before any touch arrives.
        PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, paintRequest.intent).setup().get();
        ShadowLooper.idleMainLooper();

        View touchView = paint.findViewById(R.id.touchView);
        long now = SystemClock.uptimeMillis();
        // A down at (10,10), a move to (60,80) and an up there draw one stroke. The checks below
        // expect its midpoint (35,45) to be painted and (5,70), off the stroke, to stay white.
        touchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 80, 0));
        touchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 80, 0));
        paint.findViewById(R.id.btnPaintSave).performClick();

        // Save must finish PaintActivity; its result code and intent are then handed back to the
        // note as the paint screen's answer.
        assertTrue(paint.isFinishing());
        // The image uri travels as an extra of the request under this key, so the note activity
        // chose where the drawing is stored before opening the paint screen.
        Uri image = paintRequest.intent.getParcelableExtra("ua.renlalix.deepmemoimageUri");
        shadowOf(creation).receiveResult(paintRequest.intent, shadowOf(paint).getResultCode(),
                shadowOf(paint).getResultIntent());

        assertShown(creation, 1);
        List<Attachment> stored = saveAndFetchAttachments(creation);
        // Drawings are stored with the type "paint" rather than a MIME type.
        assertEquals("paint", stored.get(0).getType());
        assertEquals(image, stored.get(0).getUri());
        // The stored file path is decoded directly to check the pixels that were actually saved.
        Bitmap saved = BitmapFactory.decodeFile(stored.get(0).getFilePath());
        assertEquals(Color.WHITE, saved.getPixel(5, 70));
        assertTrue(saved.getPixel(35, 45) != Color.WHITE);
    }

    @Test
    public void sharedImageOpensNewNoteHoldingIt() throws Exception {
        // The shared image is a media row backed by a PNG file, so its type resolves through the
        // provider.
        Uri picture = mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shared.png");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture)
                .setClassName(ctx, NoteCreationActivity.class.getName());
        // An ACTION_SEND launch with EXTRA_STREAM must open a new note already holding the stream;
        // no menu and no activity result are involved.
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, share).setup().get();

        assertShown(creation, 1);
        List<Attachment> stored = saveAndFetchAttachments(creation);
        assertEquals("image/png", stored.get(0).getType());
        assertEquals(picture, stored.get(0).getUri());
    }

    @Test
    public void sharedImageFileOpensNewNoteHoldingIt() throws Exception {
        File file = new File(ctx.getCacheDir(), "shared.png");
        writePicture(new FileOutputStream(file), Bitmap.CompressFormat.PNG);
        // A file uri does not go through the content provider, so the activity must accept a
        // stream that has no media row behind it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setClassName(ctx, NoteCreationActivity.class.getName());
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, share).setup().get();

        assertShown(creation, 1);
        assertEquals(Uri.fromFile(file), saveAndFetchAttachments(creation).get(0).getUri());
    }
}
